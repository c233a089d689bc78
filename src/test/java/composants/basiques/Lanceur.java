package composants.basiques;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Aide aux tests: lance un programme dans une JVM fille, comme un utilisateur, ou une cible du
 * fichier d'exemple Ant du README.
 */
public final class Lanceur {

    public record Resultat(int code, String sortie) {
    }

    private Lanceur() {
    }

    /** java -cp (chemin des tests) classe args..., dans le dossier donne. */
    public static Resultat lancer(File dossier, Class<?> classe, String... args)
            throws IOException, InterruptedException {
        List<String> commande = new ArrayList<>();
        commande.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        commande.add("-cp");
        commande.add(System.getProperty("java.class.path"));
        commande.add("-Duser.home=" + System.getProperty("user.home"));
        commande.add(classe.getName());
        commande.addAll(List.of(args));
        Process processus = new ProcessBuilder(commande).directory(dossier).redirectErrorStream(true).start();
        String sortie = new String(processus.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Resultat(processus.waitFor(), sortie);
    }

    /** Execute une cible de exemple-taches.xml avec les proprietes -D donnees (nom, valeur, ...). */
    public static Project executerExemple(String cible, String... nomsValeurs) {
        Project projet = new Project();
        projet.init();
        for (int i = 0; i < nomsValeurs.length; i += 2) {
            projet.setUserProperty(nomsValeurs[i], nomsValeurs[i + 1]);
        }
        ProjectHelper.configureProject(projet, new File(System.getProperty("basedir", ".."), "exemple-taches.xml"));
        projet.executeTarget(cible);
        return projet;
    }

    /** Cree racine/chemin avec des fichiers dont le contenu est "contenu " + nom. */
    public static File dossierAvecFichiers(File racine, String chemin, String... fichiers) throws IOException {
        File dossier = new File(racine, chemin);
        dossier.mkdirs();
        for (String fichier : fichiers) {
            Files.writeString(new File(dossier, fichier).toPath(), "contenu " + fichier);
        }
        return dossier;
    }

    /** Un port de 127.0.0.1 ou personne n'ecoute. */
    public static int portFerme() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
