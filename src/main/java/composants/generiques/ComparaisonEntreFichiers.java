/*
 * Compares two text files line by line and writes their differences to a result file. main reads
 * three mandatory named arguments, checks that both inputs exist and are regular files, then calls
 * executer between two timing marks and exits with 0 or 99. executer(String,...) wraps its paths
 * in File objects and hands them to executer(File,...). That method checks the paths again,
 * creates the output folder, picks a charset from detection on the inputs, reads both files
 * through fileToLines, computes a patch with java-diff-utils and prints each delta reformatted in
 * French. Errors are logged and reported through the boolean result, not thrown.
 */
package composants.generiques;

import composants.basiques.ExceptionTechnique;
import composants.basiques.GestionArguments;
import composants.basiques.Mesurable;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import taches.generiques.GenerationEncodageFichier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Comparaison differentielle de deux fichiers texte
 */
public class ComparaisonEntreFichiers extends Mesurable {
    Logger log = Logger.getLogger(getClass().getName());

    public static void main(String[] args)  {

        Logger log = Logger.getLogger("GenerationDepuisCarVersXml");
        int exit = 0;

        int unite=1;

        ComparaisonEntreFichiers mainClasse = new ComparaisonEntreFichiers();
        String repertoireEntree = "";
        String fichierEntree1 = "";
        String fichierEntree2 = "";
        String fichierSortie = "";
        File fichierEntree1File = null;
        File fichierEntree2File = null;
        File fichierSortieFile = null;

        // ##########################################################
        // Personnalisation de la classe de gestion d'arguments
        // ##########################################################
        GestionArguments arguments = new GestionArguments(ComparaisonEntreFichiers.class);
        arguments.setDescription("Utilitaire de comparaison de deux fichiers en mode delta");
        // Each entry joins the argument name and its help text with '#'. The same three names are
        // read back later through getValeurDuParametre, so a rename must be made in both places.
        arguments.setNomsArgsObligatoires(new String[]{
                "fichier-entree-1"+"#"+"Fichier de référence pour la comparaison",
                "fichier-entree-2"+"#"+"Fichier évalué, soumis à la comparaison par rapport au fichier de référence",
                "fichier-sortie"+"#"+"Fichier résultat contenant le delta de différence entre les deux fichiers",
        });

        boolean succesArgs = arguments.setArgs(args);

        String datas = "";
        datas += "  Commande lancée: " + arguments.getCommandeLancee() + "\n";
        // Logging the analysed command also acts as a check. If getCommandeAnalysee throws, the
        // run is marked failed and the synopsis is logged instead of the command.
        try {
            datas += "Commande analysée: " + arguments.getCommandeAnalysee() + "\n";
            log.info(datas);
        } catch (ExceptionTechnique e) {
            succesArgs = false;
            datas = "##  " + datas + "##  Commande analysée: " + e.getMessage();
            log.severe("###### Paramètres de lancement incorrects !!!" + "\n" + datas);
            log.info("\n" + arguments.getSynopsis());
        }
        if (succesArgs) {
            try {
                fichierEntree1 = arguments.getValeurDuParametre("fichier-entree-1");
                fichierEntree2 = arguments.getValeurDuParametre("fichier-entree-2");
                fichierSortie = arguments.getValeurDuParametre("fichier-sortie");
            } catch (ExceptionTechnique me) {
                log.severe("#ERR08: Argument manquant");
                succesArgs = false;
            }
        }
        // succesControle gathers the results of both file checks, which run independently, so a
        // problem with each input is logged before the run is abandoned.
        boolean succesControle = true;
        if (succesArgs) {
            fichierEntree1File = new File(fichierEntree1);
            if (!fichierEntree1File.exists()) {
                succesControle = false;
                log.severe("#ERR1 Le fichier " + fichierEntree1File.getAbsolutePath() + " n'existe pas !");
            } else if (!fichierEntree1File.isFile()) {
                succesControle = false;
                log.severe("#ERR2 Le chemin suivant n'est pas un fichier: " + fichierEntree1File.getAbsolutePath() + " n'existe pas !");
            }
        }
        if (succesArgs) {
            fichierEntree2File = new File(fichierEntree2);
            if (!fichierEntree2File.exists()) {
                succesControle = false;
                log.severe("#ERR3 Le fichier " + fichierEntree2File.getAbsolutePath() + " n'existe pas !");
            } else if (!fichierEntree2File.isFile()) {
                succesControle = false;
                log.severe("#ERR4 Le chemin suivant n'est pas un fichier: " + fichierEntree2File.getAbsolutePath() + " n'existe pas !");
            }
        }
        if (!succesControle) {
            succesArgs = false;
        }
        // The timing marks bracket only the comparison, so the reported time leaves out argument
        // parsing and the file checks. executer repeats the existence checks on its own.
        if (succesArgs) {
            File fichierSortieF = new File(fichierSortie);
            mainClasse.setTopDepart();
            succesArgs = mainClasse.executer(fichierEntree1File, fichierEntree2File, fichierSortieF);
            mainClasse.setTopArrivee();
        }

        String blocSucces = "\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::" + "\n";
        String blocEchec = "\n################################################################" + "\n";
        String blocAlerte = "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + "\n";

        // -------------------------------------------------------------
        // Comptes rendus du traitement
        // -------------------------------------------------------------
        if (!succesArgs) {
            // 99 is the single failure code, whether the arguments, the file checks or the
            // comparison failed.
            exit = 99;
            log.severe(blocEchec
                    +"## Traitement en echec : exit=" + exit
                    + blocEchec);
        } else {

            String message = mainClasse.getTempsDeTraitement();
            message += blocSucces;
            exit =0;
            message += ":: Fichier résultat: " + new File(fichierSortie).getAbsolutePath() + "\n";
            message += "n:: Traitement en succès : exit=" + exit;
            message += blocSucces;

            log.info(message);
        }
        // System.exit ends the JVM here, so any code placed after a call to main does not run.
        System.exit(exit);

    }


    /**
     * Runs a fixed comparison on hard-coded relative paths and bypasses argument parsing and the
     * checks in main. Only executer's own checks apply, and its result is ignored.
     */
    public static void main2(String[] args) throws IOException {
        int unite = 1;

        ComparaisonEntreFichiers comp = new ComparaisonEntreFichiers();
        File entree1 = new File("data/chorusdt/2016-11-28_Fournisseur/Martin_TRIM/CHTIND_MEDDE_20161128_001.txt");
        File entree2 = new File("data/chorusdt/2016-11-28_Fournisseur/V01.00.04_TRIM/CHTIND_MEDDE_20161128_001.txt");
        File out = new File("data/chorusdt/comparaisons/2016-11-28_Fournisseur/comparaison-differentielle.txt");

        comp.executer(entree1, entree2, out);
    }

    /**
     * Diffrerentiel entre 2 fichiers identifies par leur chemin
     *
     * @param entree1 chemin du premier fichier a analyser
     * @param entree2 chemin du deuxime fichier a analyser
     * @param sortie  chemin du fichier resultat
     * @return reussite du traitement
     */
    public boolean executer(String entree1, String entree2, String sortie) {
        int unite=1;
        // Performs no checks of its own. A null path throws NullPointerException in new File
        // before any check in the File overload runs.
        return this.executer(new File(entree1), new File(entree2), new File(sortie));
    }

    /**
     * Exctue la comparaison differentielle
     * @param entree1 file du premier fichier
     * @param entree2 file du deuxieme fichier
     * @param sortie  file du fichier texte de sortie
     * @return reussite de la generation
     */
    public boolean executer(File entree1, File entree2, File sortie) {
        // Every input check runs before returning, so each problem is logged. sortie is only
        // tested for null, and an existing output file is overwritten by FileOutputStream.
        boolean succes = true;
        if (!entree1.exists()) {
            succes = false;
            log.severe("#ERR01: Le fichier suivant n'existe pas: " + entree1.getAbsolutePath());
        } else if (!entree1.isFile()) {
            succes = false;
            log.severe("#ERR02: Le chemin suivant ne correspond pas à une fichier: " + entree1.getAbsolutePath());
        }
        if (!entree2.exists()) {
            succes = false;
            log.severe("#ERR03: Le fichier suivant n'existe pas: " + entree2.getAbsolutePath());
        } else if (!entree2.isFile()) {
            succes = false;
            log.severe("#ERR04: Le chemin suivant ne correspond pas à un fichier: " + entree2.getAbsolutePath());
        }
        if (sortie == null) {
            succes = false;
            log.severe("#ERR06: Le chemin du fichier resultat est nul");
        }
        if (succes) {
            // getParentFile is null for a bare file name. In that case the result goes to the
            // working directory and no folder is created.
            File repertory = sortie.getParentFile();
            if (repertory != null) {
                if (!repertory.exists()) {
                    repertory.mkdirs();
                } else if (!repertory.isDirectory()) {
                    succes = false;
                    log.severe("#ERR05: Le chemin suivant ne correspond pas à un dossier: " + repertory.getAbsolutePath());
                }
            }

            try {
                String encodage = null;
                String encodage1 = null;
                String encodage2 = null;
                GenerationEncodageFichier encodeur = new GenerationEncodageFichier();
                encodage1 = encodeur.detecterEncodageFichier(entree1);
                encodage2 = encodeur.detecterEncodageFichier(entree2);

                // A detection result that starts with KO: is treated as a failure. The output
                // charset is the first file's detected value, else the second's, else null, which
                // selects the platform default below. Example: KO on file 1 and a value E on file
                // 2 gives E.
                if (!encodage1.startsWith("KO:")) {
                    encodage = encodage1;
                } else if (!encodage2.startsWith("KO:")) {
                    encodage = encodage2;
                }

                String messages = "";
                messages += "-- Au vu des encodages respectifs des fichiers" +"\n";
                messages += "\t" + entree1.getAbsolutePath() + "\n";
                messages += "\t\tEncodage: ["+encodage1 + "]\n";
                messages += "\t" + entree2.getAbsolutePath() + "\n";
                messages += "\t\tEncodage: ["+encodage2 + "]\n";
                messages += "       -- génère le fichier en sortie avec la décision d'encodage suivante :" +"\n";
                messages += "\t" + sortie.getAbsolutePath() + "\n";
                messages += "\t\tEncodage: ["+encodage + "]";
                log.info(messages);

                BufferedWriter bufferedWriter = null;
                if (encodage != null) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sortie), encodage));
                } else {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sortie)));
                }

                // The header names both files with their raw detection results, including any KO:
                // text, before any difference is printed.
                PrintWriter output = new PrintWriter(bufferedWriter);
                output.println("\n" + entree1.getName() + "\n"
                        + "\ta des contenus qui different dans les fichiers : \n"
                        + "\t\t" + entree1.getAbsolutePath() + "\n"
                        + "\t\tencodage: ["+encodage1 + "]\n"
                        + "\tet : \n"
                        + "\t\t" + entree2.getAbsolutePath() + "\n"
                        + "\t\tencodage: ["+encodage2 + "]"
                );
                // Each file is read in its own detected encoding, else in the one chosen above, else
                // in the platform default charset. A read error is written into the result file and
                // leaves a partial list.
                List<String> original = fileToLines(entree1.getAbsolutePath(), encodage1.startsWith("KO:") ? encodage : encodage1, output);
                List<String> revised = fileToLines(entree2.getAbsolutePath(), encodage2.startsWith("KO:") ? encodage : encodage2, output);

                // DiffUtils.diff computes the deltas that turn the reference lines into the
                // evaluated lines. Identical contents give no deltas, which leaves only the header
                // in the result.
                Patch patch = DiffUtils.diff(original, revised);
                for (Delta delta : patch.getDeltas()) {
                    String ligneEcart = delta.toString();
                    // Given a delta text "[ChangeDelta, position: 4, lines: [x] to [y]]", the
                    // three replacements give "en ligne numero 4", a line "contenus:", then "[x]"
                    // and "[y]]" on their own indented lines. Removing the last character then
                    // leaves "[y]". Texts with another prefix only get the last two replacements.
                    ligneEcart = ligneEcart.replace("[ChangeDelta, position:", "en ligne numero");
                    ligneEcart = ligneEcart.replace(", lines: [", "\n\tcontenus: \n\t\t[");
                    ligneEcart = ligneEcart.replace("] to [", "]\n\t\t[");
                    // enleve le dernier caractere (crochet fermant)
                    ligneEcart = ligneEcart.substring(0, ligneEcart.length() - 1);
                    output.println("\tdifference: " + ligneEcart);
                }
                // Closing the PrintWriter already closes the BufferedWriter beneath it, so the
                // explicit close that follows has no further effect.
                output.close();
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    log.severe("#ERR01 Exception I/O: " + e.getMessage());
                }
            } catch (FileNotFoundException e) {
                succes = false;
                log.severe("#ERR02 Fichier non trouvé: " + e.getMessage());
            } catch (IOException e) {
                succes = false;
                log.severe("#ERR03 Problème à la detection de l'encodage des fichiers comparés: " + e.getMessage());
            }
        }
        return succes;
    }


    /**
     * Returns lines without their terminators, read in the given encoding (the platform default
     * when null); an empty file gives an empty list. On an I/O error the lines read so far are
     * returned and the message goes to the result file.
     */
    private synchronized List<String> fileToLines(String filename, String encodage, PrintWriter output) {
        // Lines are kept in file order, which the diff positions depend on.
        List<String> lines = new LinkedList<String>();
        String line = "";
        try (BufferedReader in = new BufferedReader(encodage == null ? new FileReader(filename)
                : new InputStreamReader(new FileInputStream(filename), encodage))) {
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace goes to standard error. Only the message goes to the result file,
            // where it lands after the header and before any difference.
            output.println(e.getMessage());
        }
        return lines;
    }

}
