package composants.generiques;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import composants.basiques.ExceptionTechnique;
import composants.basiques.Lanceur;

/**
 * Serveur Apache MINA SSHD sur 127.0.0.1: scp, et les autres commandes par /bin/sh avec un HOME
 * qui a son .profile. user.home pointe sur un dossier dont .ssh/known_hosts tient la cle du
 * serveur.
 */
class CompteSshTest {

    /**
     * Static and shared. Besides the remote folders, it holds the shell HOME ("home") and the
     * client's home ("utilisateur").
     */
    @TempDir
    static File racine;

    @TempDir
    File local;

    static SshServer serveur;
    static String url;

    @BeforeAll
    static void demarrer() throws Exception {
        File home = new File(racine, "home");
        home.mkdirs();
        // Created empty so that the HOME given to shell commands contains a .profile.
        Files.writeString(new File(home, ".profile").toPath(), "");
        // One fresh EC 256-bit key pair serves both as the server host key and as the known_hosts
        // entry written below.
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("EC");
        generateur.initialize(256);
        KeyPair cles = generateur.generateKeyPair();

        serveur = SshServer.setUpDefaultServer();
        serveur.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort returns once the server has
        // started.
        serveur.setPort(0);
        serveur.setKeyPairProvider(KeyPairProvider.wrap(cles));
        serveur.setPasswordAuthenticator((login, pass, session) -> "batch".equals(login) && "secret".equals(pass));
        // Non-scp commands run as "env HOME=<home> /bin/sh -c <command>", which is why the saved
        // environment is later expected to hold that HOME.
        serveur.setCommandFactory(new ScpCommandFactory.Builder()
                .withDelegate((canal, commande) -> new ProcessShellFactory(commande,
                        "env", "HOME=" + home.getAbsolutePath(), "/bin/sh", "-c", commande).createShell(canal))
                .build());
        serveur.start();

        File utilisateur = new File(racine, "utilisateur");
        new File(utilisateur, ".ssh").mkdirs();
        // Hosts on a port other than 22 are written as "[host]:port" in known_hosts, followed by
        // the public key.
        Files.writeString(new File(utilisateur, ".ssh/known_hosts").toPath(),
                "[127.0.0.1]:" + serveur.getPort() + " " + PublicKeyEntry.toString(cles.getPublic()) + "\n");
        // This changes user.home for the whole JVM. Lanceur.lancer passes the current value to
        // child JVMs as -Duser.home, so the program test finds the same known_hosts.
        System.setProperty("user.home", utilisateur.getAbsolutePath());
        url = "batch/secret@127.0.0.1:" + serveur.getPort();
    }

    @AfterAll
    static void arreter() throws Exception {
        serveur.stop(true);
    }

    private static File distant(String chemin, String... fichiers) throws Exception {
        return Lanceur.dossierAvecFichiers(racine, chemin, fichiers);
    }

    @Test
    void tacheAntPublieLesChampsDuCompte() throws Exception {
        Project projet = Lanceur.executerExemple("ssh", "ssh.url", url);
        assertEquals("batch", projet.getProperty("ssh.login"));
        assertEquals(String.valueOf(serveur.getPort()), projet.getProperty("ssh.port"));
        // With no folder in the URL, the masked form is still expected to end with "/".
        assertEquals("batch/*****@127.0.0.1:" + serveur.getPort() + "/", projet.getProperty("ssh.urlMasquee"));
        assertEquals("true", projet.getProperty("ssh.accessible"));

        projet = Lanceur.executerExemple("ssh", "ssh.url", "batch/secret@127.0.0.1:" + Lanceur.portFerme());
        // An unreachable port is published as "false" rather than failing the build.
        assertEquals("false", projet.getProperty("ssh.accessible"));
    }

    @Test
    void executionDeCommandesDistantes() throws Exception {
        CompteSsh compte = new CompteSsh(url);
        // executer returns the lines of standard output in order, and a successful command leaves
        // the return code at 0.
        assertEquals(List.of("un", "deux"), compte.executer("echo un; echo deux"));
        assertEquals(0, compte.getCodeRetour());
        // ls on a missing path exits with a nonzero code, which getCodeRetour reports.
        compte.executer("ECHEC", "ls " + new File(racine, "absent").getAbsolutePath());
        assertNotEquals(0, compte.getCodeRetour());

        // Chaque commande ferme sa session sur le serveur
        for (int i = 0; i < 50 && !serveur.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), serveur.getActiveSessions());

        // Cle du serveur inconnue: la connexion echoue, le code retour du succes precedent ne reste pas
        compte.executer("true");
        String home = System.getProperty("user.home");
        // The temporary folder has no .ssh/known_hosts, so the server key is unknown. The property
        // is restored in finally so that later tests keep the key.
        System.setProperty("user.home", local.getAbsolutePath());
        try {
            compte.executer("true");
        } finally {
            System.setProperty("user.home", home);
        }
        assertNotEquals(0, compte.getCodeRetour());
    }

    @Test
    void copieScpDansLesDeuxSens() throws Exception {
        File source = new File(local, "source.txt");
        Files.writeString(source.toPath(), "aller et retour\n");
        File distant = new File(distant("scp"), "copie.txt");
        File retour = new File(local, "retour/copie.txt");

        CompteSsh compte = new CompteSsh(url);
        // A round trip of the same bytes through SCP: local to remote, then back into the not yet
        // existing local folder "retour".
        assertTrue(compte.copierFichierDepuisLocalVersDistant(source.getAbsolutePath(), distant.getAbsolutePath()));
        assertEquals("aller et retour\n", Files.readString(distant.toPath()));
        assertTrue(compte.copierFichierDepuisDistantVersLocal(distant.getAbsolutePath(), retour.getAbsolutePath()));
        assertEquals("aller et retour\n", Files.readString(retour.toPath()));

        // Echecs: dossier distant absent a l'envoi, fichier distant absent alors que la cible locale existe
        File absent = new File(racine, "absent/copie.txt");
        // The remote parent folder "absent" does not exist, so the upload returns false; the
        // download of that missing file also returns false although the local target exists.
        assertFalse(compte.copierFichierDepuisLocalVersDistant(source.getAbsolutePath(), absent.getAbsolutePath()));
        assertFalse(compte.copierFichierDepuisDistantVersLocal(absent.getAbsolutePath(), retour.getAbsolutePath()));
    }

    @Test
    void copieDeDossiersAvecFiltre() throws Exception {
        String depuis = distant("liste", "a.csv", "b.csv", "c.txt").getAbsolutePath();
        CompteSsh compte = new CompteSsh(url);
        File vers = new File(local, "contenu");
        // Only names ending in ".csv" are copied, and they come back in the order a.csv, b.csv.
        assertEquals(List.of("a.csv", "b.csv"), compte.copierContenuRepertoireDepuisDistantVersLocal(depuis, vers.getPath(), ".csv"));
        assertEquals(List.of("a.csv", "b.csv"), List.of(vers.list()).stream().sorted().toList());

        File filtres = new File(local, "filtres");
        // The source here ends with "/", and the same two files must arrive.
        assertTrue(compte.copierFichiersDepuisDistantVersLocal(depuis + "/", filtres.getPath(), ".csv"));
        assertEquals(List.of("a.csv", "b.csv"), List.of(filtres.list()).stream().sorted().toList());

        File envoi = distant("envoi");
        // A null filter copies every file of the local folder, that is the two .csv files, into
        // the remote folder given with a trailing "/".
        assertTrue(compte.copierContenuRepertoireDepuisLocalVersDistant(vers.getPath(), envoi.getAbsolutePath() + "/", null));
        assertEquals("contenu b.csv", Files.readString(new File(envoi, "b.csv").toPath()));
        assertEquals(2, envoi.list().length);
    }

    @Test
    void copieDeConfAvecSauvegarde() throws Exception {
        File appli = new File(racine, "appli");
        distant("appli/conf", "ancien.conf");
        File nouveau = new File(local, "nouveau.conf");
        Files.writeString(nouveau.toPath(), "cle=valeur\n");

        // The new file lands in appli/conf, and the previous file is moved into one new folder
        // under conf/save.
        assertTrue(new CompteSsh(url).copierConf(nouveau, appli.getAbsolutePath()));
        assertEquals("cle=valeur\n", Files.readString(new File(appli, "conf/nouveau.conf").toPath()));
        assertFalse(new File(appli, "conf/ancien.conf").exists());
        File[] sauvegardes = new File(appli, "conf/save").listFiles();
        assertEquals(1, sauvegardes.length);
        assertEquals("contenu ancien.conf", Files.readString(new File(sauvegardes[0], "ancien.conf").toPath()));
    }

    @Test
    void sauvegardeEtChargementDeLEnvironnement() throws Exception {
        CompteSsh compte = new CompteSsh(url);
        File environnement = new File(local, "env.txt");
        // The environment is written one VAR=value per line; HOME matches the value set by env in
        // the server's command factory.
        assertTrue(compte.sauverEnvironnement(environnement));
        List<String> lignes = Files.readAllLines(environnement.toPath());
        assertTrue(lignes.contains("HOME=" + new File(racine, "home").getAbsolutePath()), lignes.toString());

        assertTrue(compte.chargerEnvironnement(environnement));
        // Loading from a missing file gives false.
        assertFalse(compte.chargerEnvironnement(new File(local, "absent.txt")));
    }

    @Test
    void reglesDeLaChaineDeConnexion() throws Exception {
        CompteSsh avecDossier = new CompteSsh("batch/secret@hote:22/app/conf");
        assertEquals("batch", avecDossier.getLogin());
        assertEquals("secret", avecDossier.getPass());
        assertEquals("hote", avecDossier.getAdresse());
        assertEquals("22", avecDossier.getPort());
        // What follows the port is kept as the folder, without its leading slash; with nothing
        // after the port the folder is "".
        assertEquals("app/conf", avecDossier.getDossier());
        assertEquals("", new CompteSsh("batch/secret@hote:22").getDossier());
        // A string without '/' or '@' is rejected.
        assertThrows(ExceptionTechnique.class, () -> new CompteSsh("batch-hote"));
    }

    @Test
    void programmeSeConnecteEtAfficheLEnvironnement() throws Exception {
        // The program runs with the local temporary folder as working directory and the URL as its
        // only argument.
        Lanceur.Resultat resultat = Lanceur.lancer(local, CompteSsh.class, url);
        assertEquals(0, resultat.code(), resultat.sortie());
        assertTrue(resultat.sortie().contains("Connexion ok"), resultat.sortie());
        assertTrue(resultat.sortie().contains("HOME="), resultat.sortie());
    }
}
