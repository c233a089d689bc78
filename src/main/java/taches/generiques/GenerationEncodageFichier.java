/*
 * Converts a text file from one character encoding to another, guesses a file's encoding with the
 * UniversalDetector library, and rewrites key=value files with a key prefix removed.
 * transcoderFichier wraps two paths and delegates to transcoder. detecterEncodage delegates to
 * detecterEncodageFichier, which returns either a charset name or a string starting with "KO:".
 * The command-line main reads four named parameters and runs a detection that only warns on a
 * mismatch. It then transcodes and exits with 0 on success or 99 on failure. The mainN methods run
 * fixed sample files through these same calls.
 */
package taches.generiques;

import composants.basiques.ExceptionTechnique;
import composants.basiques.GestionArguments;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Objet qui permet de générer un fichier avec un certain encodage à partir d'un fichier avec un autre
 * encodage.
 * 
 */
public class GenerationEncodageFichier {

    /**
     * Instance logger named after the runtime class; the transcoding, talendiser and detection
     * methods report validation failures through it at SEVERE level.
     */
    private Logger log = Logger.getLogger(getClass().getName());


    /**
     * Affiche l'encodage detecté pour le fichier passé en argument.
     *
     * @param args
     * @throws IOException
     */
    public static void main2(String[] args) throws IOException {
        // Standalone detection: exactly one argument, the file name, is accepted; any other count
        // prints usage and ends the JVM with status 99.
        if (args.length != 1) {
            System.err.println("Usage: java TestDetector FILENAME");
            System.exit(99);
        }

        // The file is fed to the detector in chunks of at most 4096 bytes.
        byte[] buf = new byte[4096];
        String fileName = args[0];
        FileInputStream fis = new FileInputStream(fileName);

        UniversalDetector detector = new UniversalDetector(null);

        int nread;
        // Reading stops at end of file, or as soon as the detector reports it has reached a
        // conclusion, so a large file is not read in full once the guess is settled.
        while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, nread);
        }
        // dataEnd tells the detector no more bytes are coming; it lets the detector settle a guess
        // from the bytes it has seen, so it must come before getDetectedCharset.
        detector.dataEnd();

        // A null result means the detector could not settle on any charset.
        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            System.out.println("Detected encoding = " + encoding);
        } else {
            System.out.println("No encoding detected.");
        }
        // reset clears the detector's internal state so the same instance could analyse another
        // stream.
        detector.reset();
    }


    /**
     * Execution de la tache de transcoding . . .<br>
     * <br>
     *
     * @param fichierEntree
     * @param encodageEntree
     * @param fichierSortie
     * @param encodageSortie
     * @return
     */

    public boolean transcoderFichier(String fichierEntree, String encodageEntree, String fichierSortie,
        String encodageSortie) {

        boolean ok = true;
        File fichier = new File(fichierEntree);
        File fichierS = new File(fichierSortie);

        // The boolean result comes straight from transcoder; the path strings only become File
        // objects here.
        return transcoder(fichier, encodageEntree, fichierS, encodageSortie);
    }

    /**
     * Transcode le fichier en entree vers le fichier en sortie.
     *
     * @param fichierEntree
     * @param encodageEntree
     * @param fichierSortie
     * @param encodageSortie
     * @return
     */
    public boolean transcoder(File fichierEntree, String encodageEntree, File fichierSortie,
        String encodageSortie) {

        // ok collects every validation failure, so a missing input and a directory as output are
        // both logged before the method returns false.
        boolean ok = true;

        // ---------------------------- Verification de l'existence du fichier
        if (fichierEntree.exists() == false) {
            ok = false;
            log.severe("#######ERR1 Le fichier suivant n'existe pas : " + fichierEntree.getAbsolutePath());
        } else if (fichierEntree.isFile() == false) {
            ok = false;
            log.severe("#######ERR2 Le chemin qui suit n'est pas un fichier : "
                    + fichierEntree.getAbsolutePath());
        }
        // An output path that does not exist yet is accepted; only an existing directory is
        // refused.
        if (fichierSortie.isDirectory()) {
            ok = false;
            log.severe("#######ERR3 Le chemin qui suit est un repertoire et donc ne peut devenir un fichier :\n\t"
                    + fichierSortie.getAbsolutePath());
        }

        // ------------------------------- Transcodage du fichier
        if (ok == true) {

            BufferedReader in = null;
            BufferedWriter out = null;
            String line;

            try {

                // ------ On cree le repertoire en sortie s'il n'existe pas
                if (fichierSortie.getParentFile() != null) {
                    // Missing parent directories are created first; if that fails, opening the
                    // output below throws an IOException and the method returns false.
                    fichierSortie.getParentFile().mkdirs();
                }

                // ---------------------- Lecture et ecriture du fichier
                in =
                    new BufferedReader(new InputStreamReader(new FileInputStream(fichierEntree),
                        encodageEntree));
                // FileOutputStream truncates an existing output file. An unknown encoding name on
                // either side raises UnsupportedEncodingException, which is an IOException and so
                // gives false.
                out =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fichierSortie),
                        encodageSortie));
                // readLine strips "\n", "\r" or "\r\n" and each line is rewritten with "\n". For
                // example, input "a\r\nb" becomes output "a\nb\n", so line endings are normalised
                // and the last line always ends with a newline.
                while ((line = in.readLine()) != null) {

                    out.write(line + "\n");

                }

                // Closing the writer flushes its buffer; without this call the last buffered
                // characters would not reach the output file.
                out.close();
                in.close();



            } catch (IOException e) {

                // The stack trace goes to standard error, not to the logger; the caller only sees
                // false.
                e.printStackTrace();
                ok = false;

            }

        }

        // true only when both files were valid and every line was copied without an IOException.
        return ok;

    }

    /**
     * Fonction de transcodage qui genere un fichier properties talendisable, c'est à dire directement lisible par
     * Talend dans un contexte talend. Les clés sont constituées en enlevant le préfixe et le souligné.
     *
     * @param fichierEntree
     * @param encodageEntree
     * @param fichierSortie
     * @param encodageSortie
     * @param prefixe
     * @return
     */
    public boolean talendiser(File fichierEntree, String encodageEntree, File fichierSortie,
        String encodageSortie, String prefixe) {

        // Unlike transcoder, only the first failing input check is logged, and the output path is
        // not checked for being a directory.
        boolean ok = true;

        // ---------------------------- Verification de l'existence du fichier
        if (fichierEntree == null) {
            ok = false;
            log.severe("#######ERR1 Le descripteur du fichier est nul");
        } else if (fichierEntree.isDirectory()) {
            ok = false;
            log.severe("#######ERR2 " + fichierEntree.getAbsolutePath()
                    + " est une repertoire au lieu d'être un fichier");
        } else if (!fichierEntree.exists()) {
            log.severe("#######ERR3 Le fichier " + fichierEntree.getAbsolutePath() + " n'existe pas");
            ok = false;
        } else {

            BufferedReader reader = null;
            BufferedWriter writer = null;
            String line;

            // matches() below requires the whole line to fit this pattern. The key allows only
            // letters, digits and underscores, and may be empty. The value is everything after the
            // first '='.
            Pattern pattern = Pattern.compile("([a-zA-Z0-9_]*)=(.*)");
            String cle = "";
            String valeur = "";

            try {

                // ------ On cree le repertoire en sortie s'il n'existe pas
                if (fichierSortie.getParentFile() != null) {
                    fichierSortie.getParentFile().mkdirs();
                }

                // ---------------------- Lecture et ecriture du fichier
                reader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(fichierEntree),
                        encodageEntree));
                writer =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fichierSortie),
                        encodageSortie));
                while ((line = reader.readLine()) != null) {

                    // Lines that do not match are dropped from the output. For example, blank
                    // lines, lines starting with '#', and "key = value" with a space before '='
                    // all fall into this case.
                    Matcher m = pattern.matcher(line);
                    if (m.matches()) {

                        // An empty key is possible: the line "=x" matches and is written as "=x".
                        cle = m.group(1);

                        // ---- On enleve le prefixe
                        if (cle.startsWith(prefixe + "_")) {
                            // Only the leading prefixe + "_" is removed. With prefix CIR_CAR,
                            // CIR_CAR_A_CIR_CAR_B becomes A_CIR_CAR_B.
                            cle = cle.substring(prefixe.length() + 1);
                        }
                        // Since the key cannot contain '=', the value keeps any later '=' signs:
                        // "CIR_CAR_URL=a=b" gives key "URL" and value "a=b".
                        valeur = m.group(2);

                        // Each kept pair is rebuilt as key=value with a "\n" terminator, in the
                        // output encoding.
                        writer.write(cle + "=" + valeur + "\n");

                    }

                }

                // Closing the writer flushes the rewritten pairs to disk.
                writer.close();
                reader.close();

            } catch (IOException e) {

                e.printStackTrace();
                ok = false;

            }

        }

        // true only when the input checks passed and the whole file was rewritten without an
        // IOException.
        return ok;

    }

    /**
     * Detecte l'encodage du fichier dont le nom est donné.
     *
     * @param nomFichier
     * @return
     * @throws IOException
     */
    public String detecterEncodage(String nomFichier) throws IOException {

        String encodage = "";

        // The result is whatever detecterEncodageFichier returns for that path, including its
        // "KO:" strings.
        return detecterEncodageFichier(new File(nomFichier));
    }

    public String detecterEncodageFichier(File fichier) throws IOException {
        // Checks run in order: null, then existence, then directory, so a null argument never
        // reaches exists().
        boolean ok = true;
        String encodage = null;

        // ---------------------------- Verification de l'existence du fichier
        if (fichier == null) {
            ok = false;
            log.severe("#######ERR01 Le descripteur du fichier est nul");
        } else if (!fichier.exists()) {
            ok = false;
            log.severe("#######ERR02 Le fichier " + fichier.getAbsolutePath() + " n'existe pas");
        } else if (fichier.isDirectory()) {
            ok = false;
            log.severe("#######ERR03 " + fichier.getAbsolutePath()
                    + " est un repertoire et devrait être un fichier");
        }

        if (ok) {

            byte[] buf = new byte[4096];
            // Opening an unreadable file throws FileNotFoundException, which propagates to the
            // caller instead of becoming a "KO:" result.
            FileInputStream fis = new FileInputStream(fichier);

            UniversalDetector detector = new UniversalDetector(null);

            int nread;
            // Same chunked loop as main2: reading stops at end of file or once the detector has
            // concluded.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            // The stream is closed before dataEnd, as all bytes needed are already in the
            // detector.
            fis.close();
            detector.dataEnd();

            encodage = detector.getDetectedCharset();
            // The raw result, possibly null, is printed to standard output on every detection.
            System.out.println("... Encodage detecté: [" + encodage + "]");
            detector.reset();
        }
        // Callers tell failures from charset names by the "KO:" prefix; an access problem takes
        // precedence over a failed detection.
        if (!ok) {
            return "KO: problème d'accès au fichier";
        } else if (encodage != null) {
            return encodage;
        } else {
            return "KO: pas de detection de l'encodage";
        }

    }

    public static void main3(String[] args) throws IOException {
        String nomFichier = "";

        // Relative paths resolve against the JVM's working directory.
        File fichierIso = new File("data/encodage/in/libre_office_calc_iso.csv");
        File fichierUtf = new File("data/encodage/out/libre_office_calc_utf.csv");

        GenerationEncodageFichier objet = new GenerationEncodageFichier();
        // Transcodes the sample file first, then runs detection on both the input and the output
        // to compare the guessed encodings.
        objet.transcoder(fichierIso, "ISO-8859-1", fichierUtf, "UTF-8");

        String encodageFichier = objet.detecterEncodageFichier(fichierIso);
        System.out.println("Encodage detecté pour le fichier " + fichierIso.getAbsolutePath() + " : "
                + encodageFichier);
        String encodageFichierUtf = objet.detecterEncodageFichier(fichierUtf);
        System.out.println("Encodage detecté pour le fichier " + fichierUtf.getAbsolutePath() + " : "
                + encodageFichierUtf);

        System.out.println("== Fin de traitement");

    }

    public static void main4(String[] args) throws IOException {
        String nomFichier = "";

        File circar = new File("talend/circar.conf");
        File talend2 = new File("talend/talend2.conf");

        GenerationEncodageFichier objet = new GenerationEncodageFichier();
        // Rewrites the sample configuration with the CIR_CAR prefix removed from matching keys,
        // reading ISO-8859-1 and writing UTF-8.
        objet.talendiser(circar, "ISO-8859-1", talend2, "UTF-8", "CIR_CAR");

        System.out.println("== Fin de traitement");

    }


    public static void main1(String[] args) throws IOException {
        String nomFichier = "";

        File idb = new File("data7/idb/in/SIRHIDB-METLGTW-85737.idb");

        GenerationEncodageFichier objet = new GenerationEncodageFichier();
        // Prints the detected encoding, or a "KO:" message, for one sample file.
        String encodage = objet.detecterEncodageFichier(idb);
        System.out.println(encodage);

        System.out.println("== Fin de traitement");

    }

    public static void main0(String[] args) throws IOException {
        String nomFichier = "";

        File lstInfoAgt = new File("sql/res/s_cir.lst_info_agt.csv");
        File refMessage = new File("sql/res/s_cir.ref_message.csv");

        GenerationEncodageFichier objet = new GenerationEncodageFichier();

        // Both sample files are detected in turn through the same instance; the variable holds
        // each result in turn.
        String encodageRefMessage = objet.detecterEncodageFichier(lstInfoAgt);
        System.out.println(encodageRefMessage);
        encodageRefMessage = objet.detecterEncodageFichier(refMessage);
        System.out.println(encodageRefMessage);

        System.out.println("== Fin de traitement");

    }

    public static void main9(String[] args) throws IOException {
        String nomFichier = "";

        File fichierIso = new File("data/encodage/in/libre_office_calc_iso.csv");
        File fichierUtf = new File("data/encodage/out/libre_office_calc_utf.csv");

        GenerationEncodageFichier objet = new GenerationEncodageFichier();
        // Same sequence as main3: transcode the sample, then detect the encoding of both files.
        objet.transcoder(fichierIso, "ISO-8859-1", fichierUtf, "UTF-8");

        String encodageFichier = objet.detecterEncodageFichier(fichierIso);
        System.out.println("Encodage detecté pour le fichier " + fichierIso.getAbsolutePath() + " : "
                + encodageFichier);
        String encodageFichierUtf = objet.detecterEncodageFichier(fichierUtf);
        System.out.println("Encodage detecté pour le fichier " + fichierUtf.getAbsolutePath() + " : "
                + encodageFichierUtf);

        System.out.println("== Fin de traitement");

    }

    /**
     * Conversion d'encodage d'un fichier en ligne de commande.
     *
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        // Concatenating a Class gives "class " plus its name, so this logger is named "class
        // composants.basiques.GestionArguments.main".
        Logger log = Logger.getLogger(GestionArguments.class + ".main");

        int code_ok = 0;
        int code_ko = 1;

        // The exit status stays 0 unless processing fails, in which case it becomes 99 further
        // down.
        int exit = code_ok;

        // -----------------------------------------------------------------
        // Description, parametres et exemple
        GestionArguments gestionArguments = new GestionArguments(GenerationEncodageFichier.class);
        String description = "Conversion d'encodage de fichiers";
        gestionArguments.setDescription(description);
        // Each entry holds a parameter name, then '#', then the help text for that parameter.
        String[] nomsArgsObligatoires = new String[] {
            "fichier-entree#Fichier d'entrée",
            "encodage-entree#Encodage du fichier d'entrée, ex: ISO-8859-1",
            "fichier-sortie#Fichier de sortie",
            "encodage-sortie#Encodage du fichier de sortie ex: UTF-8"
        };
        gestionArguments.setNomsArgsObligatoires(nomsArgsObligatoires);
        boolean boolInitialisationArguments = true;
        // The boolean returned by setArgs decides whether any processing is attempted.
        boolInitialisationArguments = gestionArguments.setArgs(args);

        // -------------------------------------------------
        // On affiche les arguments apportés par le lancement
        String argumentsChaine = "";
        String trace = "";
        trace = "  Commande lancée: " + gestionArguments.getCommandeLancee() + "\n";
        argumentsChaine += trace;

        // getCommandeAnalysee can throw ExceptionTechnique; in that case initialisation is marked
        // as failed, the work is skipped and the program exits with 99.
        try {
            trace = "Commande analysée: " + gestionArguments.getCommandeAnalysee() + "\n";
            argumentsChaine += trace;
            log.info(argumentsChaine);
        } catch (ExceptionTechnique et) {
            boolInitialisationArguments = false;
            trace = "##  " + argumentsChaine + "##  Commande analysée: " + et.getMessage();
            log.severe("\n###### Paramètres de lancement incorrects !!!\n" + trace);
        }

        // ----------------------------------------------------------------
        // Recuperation et controle des arguments du programme

        String fichierEntree = "";
        String encodageEntree = "";
        String fichierSortie = "";
        String encodageSortie = "";

        // If initialisation failed this stays false, so the failure branch below runs.
        boolean boolTraitementOK = boolInitialisationArguments;

        if (boolInitialisationArguments) {

            boolean boolArgsCorrects = true;

            GenerationEncodageFichier objet = new GenerationEncodageFichier();

            String nomParametre = null;

            // ------- fichier en entree
            nomParametre = "fichier-entree";
            // Each parameter is fetched in its own try block, so every missing parameter is
            // logged, not only the first.
            try {
                fichierEntree = gestionArguments.getValeurDuParametre(nomParametre);
            } catch (ExceptionTechnique et) {
                boolArgsCorrects = false;
                trace = "#ERR01: paramètre [" + nomParametre + "] non renseigné";
                log.severe(trace);
            }

            // ------- encodage en entrée
            nomParametre = "encodage-entree";
            try {
                encodageEntree = gestionArguments.getValeurDuParametre(nomParametre);
            } catch (ExceptionTechnique et) {
                boolArgsCorrects = false;
                trace = "#ERR02: paramètre [" + nomParametre + "] non renseigné";
                log.severe(trace);
            }

            // ------- fichier en sortie
            nomParametre = "fichier-sortie";
            try {
                fichierSortie = gestionArguments.getValeurDuParametre(nomParametre);
            } catch (ExceptionTechnique et) {
                boolArgsCorrects = false;
                trace = "#ERR03: paramètre [" + nomParametre + "] non renseigné";
                log.severe(trace);
            }

            // ------- encodage en sortie
            nomParametre = "encodage-sortie";
            try {
                encodageSortie = gestionArguments.getValeurDuParametre(nomParametre);
            } catch (ExceptionTechnique et) {
                boolArgsCorrects = false;
                trace = "#ERR02: paramètre [" + nomParametre + " non renseigné";
                log.severe(trace);
            }

            // Detection runs before transcoding and only produces a log entry; the conversion
            // always uses the encoding the user gave.
            String encodageDetecte = objet.detecterEncodage(fichierEntree);
            log.info("-- Encodage detecté: [" + encodageDetecte + "]");

            if (true) { // mettre cette ligne en commentaire si on ne veut pas tester si l'encodage demandé
                        // en entrée est le même que celui detecté
                if (!encodageDetecte.equals(encodageEntree)) {
                    // Results starting with "KO:" are error messages, not charset names, so they
                    // never trigger the mismatch warning.
                    if (!encodageDetecte.startsWith("KO:")) {
                        log.warning("!! Encodage en entrée detecté: " + encodageDetecte
                                + " différent de l'encodage demandé: " + encodageEntree);
                    }
                }
            }

            // ----- execution de la tache
            boolTraitementOK = objet.transcoderFichier(fichierEntree,  encodageEntree, fichierSortie,encodageSortie );
        }

        // fichierSortie is still "" here if its parameter could not be read.
        File fichierResultat = new File(fichierSortie);

        String motCleTraitement = "Traitement";
        String message = "";

        // Any failure, whether in arguments or in transcoding, sets the exit status to 99.
        if (!boolTraitementOK) {
            exit = 99;
            message =
                "\n################################################################\n";
            message += "## " + motCleTraitement + " en echec : exit=" + exit;
            message +=
                "\n################################################################\n";
            log.severe(message);
        } else {

            message =
                "\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n";
            message += ":: Generation du fichier " + fichierResultat.getAbsolutePath() + "\n";

            message +=
                ":: " + motCleTraitement + " en succès : exit=" + exit
                + "\n";
            message +=
                "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n";
            log.info(message);

        }
        // System.exit ends the whole JVM, so code placed after a call to this main never runs.
        System.exit(exit);
    }

}
