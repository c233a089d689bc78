package composants.generiques;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import composants.basiques.ExceptionTechnique;
import composants.basiques.Lanceur;

/** Serveur Apache FtpServer sur 127.0.0.1, un utilisateur avec droit d'ecriture. */
class CompteFtpEtenduTest {

    /**
     * Static, so one folder serves as the server root for every test in the class.
     */
    @TempDir
    static File racine;

    @TempDir
    File local;

    static FtpServer serveur;
    /**
     * Kept so that a test can add or change users while the server runs.
     */
    static UserManager utilisateurs;
    static int port;

    @BeforeAll
    static void demarrer() throws Exception {
        FtpServerFactory fabrique = new FtpServerFactory();
        ListenerFactory ecoute = new ListenerFactory();
        ecoute.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is read back from the listener
        // after start.
        ecoute.setPort(0);
        fabrique.addListener("default", ecoute.createListener());
        BaseUser utilisateur = new BaseUser();
        utilisateur.setName("ftpuser");
        utilisateur.setPassword("secret");
        utilisateur.setHomeDirectory(racine.getAbsolutePath());
        // Write permission is needed by the upload and deletion tests.
        utilisateur.setAuthorities(List.of(new WritePermission()));
        utilisateurs = new PropertiesUserManagerFactory().createUserManager();
        utilisateurs.save(utilisateur);
        fabrique.setUserManager(utilisateurs);
        serveur = fabrique.createServer();
        serveur.start();
        port = fabrique.getListener("default").getPort();
    }

    @AfterAll
    static void arreter() {
        serveur.stop();
    }

    private static String url(String dossier) {
        // The dossier argument is either "" or starts with '/', for example "/depot".
        return "ftpuser/secret@127.0.0.1:" + port + dossier;
    }

    private static File distant(String chemin, String... fichiers) throws Exception {
        return Lanceur.dossierAvecFichiers(racine, chemin, fichiers);
    }

    private File fichierLocal(String dossier, String nom) throws Exception {
        File fichier = new File(local, dossier + "/" + nom);
        fichier.getParentFile().mkdirs();
        // The "local " prefix keeps local contents distinct from the "contenu " files created on
        // the server side.
        Files.writeString(fichier.toPath(), "local " + nom);
        return fichier;
    }

    @Test
    void tacheAntPublieLesChampsDuCompte() throws Exception {
        distant("depot");
        // The target publishes the folder without its leading slash and masks the password in the
        // URL.
        Project projet = Lanceur.executerExemple("ftp", "ftp.url", url("/depot"));
        assertEquals("ftpuser", projet.getProperty("ftp.login"));
        assertEquals("depot", projet.getProperty("ftp.dossier"));
        assertEquals("ftpuser/*****@127.0.0.1:" + port + "/depot", projet.getProperty("ftp.urlMasquee"));
        assertEquals("true", projet.getProperty("ftp.accessible"));

        String injoignable = "ftpuser/secret@127.0.0.1:" + Lanceur.portFerme() + "/depot";
        // Unlike the SSH target, an unreachable FTP server fails the build with BuildException
        // instead of publishing "false".
        assertThrows(BuildException.class, () -> Lanceur.executerExemple("ftp", "ftp.url", injoignable));
    }

    @Test
    void verificationEtReconnexionEchouentQuandLeLoginEstRefuse() throws Exception {
        // A second user without write permission is added to the running server's user manager.
        BaseUser autre = new BaseUser();
        autre.setName("autre");
        autre.setPassword("secret");
        autre.setHomeDirectory(racine.getAbsolutePath());
        utilisateurs.save(autre);
        CompteFtpEtendu compte = new CompteFtpEtendu("autre/secret@127.0.0.1:" + port);
        assertTrue(compte.verifier());
        // The password is changed on the server only, so the account's stored password is now
        // refused. verifier and reconnecter report false, and a new account built with the old
        // password throws from its constructor.
        autre.setPassword("change");
        utilisateurs.save(autre);
        assertFalse(compte.verifier());
        assertFalse(compte.reconnecter());
        assertThrows(ExceptionTechnique.class, () -> new CompteFtpEtendu("autre/secret@127.0.0.1:" + port));
    }

    @Test
    void envoiDUnFichierApresReconnexion() throws Exception {
        File depot = distant("envoi");
        CompteFtpEtendu compte = new CompteFtpEtendu(url("/envoi"));
        // Disconnecting first forces the upload to reconnect on its own.
        assertTrue(compte.deconnecter());
        assertTrue(compte.envoyerFichierVersFtp(fichierLocal("a", "rapport.txt")));
        assertEquals("local rapport.txt", Files.readString(new File(depot, "rapport.txt").toPath()));
        // Le serveur refuse le depot: un dossier porte deja ce nom
        distant("envoi/refus.txt");
        // The server side holds a folder named refus.txt, so storing a file under that name fails
        // and the method returns false.
        assertFalse(compte.envoyerFichierVersFtp(fichierLocal("a", "refus.txt")));
        compte.deconnecter();
    }

    @Test
    void depotFiltreDUnRepertoireLocal() throws Exception {
        File depot = distant("filtre");
        fichierLocal("sources", "a.csv");
        fichierLocal("sources", "b.csv");
        fichierLocal("sources", "c.txt");
        CompteFtpEtendu compte = new CompteFtpEtendu(url(""));
        // Of a.csv, b.csv and c.txt, only names ending in ".csv" are sent. The account has no
        // folder of its own, so the target "/filtre" is passed explicitly.
        assertTrue(compte.putDepuisRepertoireLocalVersFtp(new File(local, "sources"), "/filtre", ".csv"));
        assertEquals(List.of("a.csv", "b.csv"), List.of(depot.list()).stream().sorted().toList());
        // No local file ends in ".xml", and an empty selection is reported as false.
        assertFalse(compte.putDepuisRepertoireLocalVersFtp(new File(local, "sources"), "/filtre", ".xml"));
        // Echec en cours de depot: une entree du filtre est un dossier local
        new File(local, "sources/d.csv").mkdir();
        // The folder d.csv passes the filter but cannot be sent as a file, so the whole call
        // returns false.
        assertFalse(compte.putDepuisRepertoireLocalVersFtp(new File(local, "sources"), "/filtre", ".csv"));
        compte.deconnecter();
    }

    @Test
    void deuxRecuperationsDeSuiteSurLeMemeCompte() throws Exception {
        distant("get", "x.txt", "y.txt");
        CompteFtpEtendu compte = new CompteFtpEtendu(url(""));
        // Two transfers in a row on one account must both succeed. The local target folders did
        // not exist before the call.
        assertTrue(compte.getDepuisFtpVersLocal("/get", new File(local, "premier")));
        assertTrue(compte.getDepuisFtpVersLocal("/get", new File(local, "second")));
        for (String dossier : new String[] {"premier", "second"}) {
            assertEquals("contenu y.txt", Files.readString(new File(local, dossier + "/y.txt").toPath()));
            assertTrue(new File(local, dossier + "/x.txt").isFile(), dossier);
        }
        // A remote folder that does not exist gives false.
        assertFalse(compte.getDepuisFtpVersLocal("/absent", new File(local, "troisieme")));
    }

    @Test
    void telechargementDUneArborescence() throws Exception {
        distant("arbre", "a.txt");
        distant("arbre/sous", "b.txt");
        CompteFtpEtendu compte = new CompteFtpEtendu(url(""));
        // The remote folder name "arbre" is recreated under the local path, including its
        // subfolder "sous".
        compte.downloadDirectory("/arbre", local.getAbsolutePath());
        assertEquals("contenu a.txt", Files.readString(new File(local, "arbre/a.txt").toPath()));
        assertEquals("contenu b.txt", Files.readString(new File(local, "arbre/sous/b.txt").toPath()));
        assertFalse(compte.downloadSingleFile("/arbre/a.txt", local.getAbsolutePath()));
        compte.deconnecter();
    }

    @Test
    void suppressionDesFichiersDuRepertoire() throws Exception {
        File menage = distant("menage", "a.txt", "b.txt");
        distant("menage/garde", "c.txt");
        CompteFtpEtendu compte = new CompteFtpEtendu(url(""));
        assertTrue(compte.verifier());
        // Only plain files are removed; the subfolder "garde" and its content stay.
        assertTrue(compte.supprimerFichiersDuRepertoire("/menage"));
        assertEquals(List.of("garde"), List.of(menage.list()));
        // Dossier absent: rien n'est supprime dans le dossier courant
        distant("menage", "d.txt");
        // d.txt is put back in /menage, the folder used by the previous call. A deletion applied
        // to the current folder instead of failing would therefore remove it.
        assertFalse(compte.supprimerFichiersDuRepertoire("absent"));
        assertTrue(new File(menage, "d.txt").exists());
        compte.deconnecter();
    }

    @Test
    void reglesDeLaChaineDeConnexion() throws Exception {
        CompteFtpEtendu avecDossier = new CompteFtpEtendu(url("/depot/in"));
        assertEquals("ftpuser", avecDossier.getLogin());
        assertEquals("secret", avecDossier.getPass());
        assertEquals("127.0.0.1", avecDossier.getAdresse());
        assertEquals(String.valueOf(port), avecDossier.getPort());
        // The folder is returned without its leading slash.
        assertEquals("depot/in", avecDossier.getDossier());
        // The text form must not expose the password.
        assertFalse(avecDossier.toString().contains("secret"), avecDossier.toString());
        avecDossier.deconnecter();

        CompteFtpEtendu sansDossier = new CompteFtpEtendu(url(""));
        assertEquals("", sansDossier.getDossier());
        sansDossier.deconnecter();

        // A string with neither '/' nor '@' is rejected; only the fixed prefix of the message is
        // checked.
        ExceptionTechnique erreur = assertThrows(ExceptionTechnique.class, () -> new CompteFtpEtendu("ftpuser-127.0.0.1"));
        assertTrue(erreur.getMessage().startsWith("######ERR01"), erreur.getMessage());
    }
}
