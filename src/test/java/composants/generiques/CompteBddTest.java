package composants.generiques;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import composants.basiques.ExceptionTechnique;
import composants.basiques.Lanceur;
import taches.generiques.TacheCompteBdd;

/**
 * Bases HSQLDB dans le JVM. CompteBdd passe toute la chaine au driver, qui loge la base sous le
 * dossier de travail (target/ pendant les tests).
 */
class CompteBddTest {

    @TempDir
    File dossier;

    private String urlHsqldb() {
        // Built as "jdbc:hsqldb:", then "sa/" for the login, then ":file:" and the absolute path
        // of "base" in the temporary folder; that path comes back as the address.
        return "jdbc:hsqldb:sa/:file:" + new File(dossier, "base").getAbsolutePath();
    }

    @Test
    void tacheAntPublieLesChampsDuCompte() {
        // The "bdd" target receives the URL as the user property bdd.url, and its published names
        // are expected with the "db." prefix. The masked form replaces the password with "*****"
        // and ends with "::base".
        Project projet = Lanceur.executerExemple("bdd", "bdd.url", urlHsqldb());
        assertEquals("sa", projet.getProperty("db.login"));
        assertEquals(new File(dossier, "base").getAbsolutePath(), projet.getProperty("db.adresse"));
        assertEquals("org.hsqldb.jdbcDriver", projet.getProperty("db.classeDuDriver"));
        assertEquals("jdbc:hsqldb:sa/*****@" + new File(dossier, "base").getAbsolutePath() + "::base",
                projet.getProperty("db.urlMasquee"));
        assertEquals("true", projet.getProperty("db.accessible"));
    }

    @Test
    void tacheAntSansAliasEtOracleInaccessible() {
        // Without the example file the task runs bare, so the names are published without a
        // prefix.
        Project projet = new Project();
        projet.init();
        TacheCompteBdd tache = new TacheCompteBdd();
        tache.setProject(projet);
        tache.setUrl("jdbc:oracle:thin:hr/secret@127.0.0.1:1:XE");
        tache.execute();
        assertEquals("hr", projet.getProperty("login"));
        assertEquals("oracle.jdbc.driver.OracleDriver", projet.getProperty("classeDuDriver"));
        // The failed Oracle connection is published as "false" rather than thrown out of execute.
        assertEquals("false", projet.getProperty("accessible"));
    }

    @Test
    void executerSqlEtNomsDesTables() throws Exception {
        CompteBdd compte = new CompteBdd(urlHsqldb());
        // The tables below are created through the connection that this check leaves open.
        assertTrue(compte.verifier());
        try (Statement requete = compte.getConnexion().createStatement()) {
            requete.execute("CREATE TABLE CLIENTS (ID INT)");
            requete.execute("CREATE TABLE COMMANDES (ID INT)");
            // Vue qui tient lieu du dictionnaire USER_TABLES d'Oracle
            requete.execute("CREATE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'");
        }
        assertTrue(compte.executerSql("SELECT ID FROM CLIENTS"));
        // An SQL error comes back as false; no exception reaches the caller.
        assertFalse(compte.executerSql("SELECT ID FROM TABLE_ABSENTE"));

        Connection premiere = compte.getConnexion();
        // getNomsTables reads the USER_TABLES view created above. The result is sorted before
        // comparison because no order is asserted.
        String[] tables = compte.getNomsTables();
        Arrays.sort(tables);
        assertArrayEquals(new String[] {"CLIENTS", "COMMANDES"}, tables);
        // La nouvelle verification ferme la connexion qu'elle remplace
        assertTrue(premiere.isClosed());
    }

    @Test
    void reglesDeLaChaineDeConnexion() throws Exception {
        // The Oracle thin form "login/pass@host:port:sid" is split into five fields, as the
        // assertions that follow show.
        CompteBdd oracle = new CompteBdd("jdbc:oracle:thin:hr/pw@hote:1526:sid");
        assertEquals("hr", oracle.getLogin());
        assertEquals("pw", oracle.getPass());
        assertEquals("hote", oracle.getAdresse());
        assertEquals("1526", oracle.getPort());
        assertEquals("sid", oracle.getInstance());
        assertEquals("jdbc:oracle:thin:hr/*****@hote:1526:sid", oracle.getUrlMasquee());
        assertEquals("sqlplus hr/pw@(description=(address_list=(address=(protocol=TCP)(host=hote)(port=1526)))"
                + "(connect_data=(SID=sid)))", oracle.genererSqlplus());

        // Without a '/' between the login and the '@', the constructor throws ExceptionTechnique.
        assertThrows(ExceptionTechnique.class, () -> new CompteBdd("jdbc:oracle:thin:hr@hote"));

        // A URL of another vendor still builds: login and address stay empty strings, and the
        // driver class is null.
        CompteBdd autre = new CompteBdd("jdbc:mysql://hote/base");
        assertEquals("", autre.getLogin());
        assertEquals("", autre.getAdresse());
        assertNull(autre.getClasseDuDriver());
    }

    @Test
    void programmeOuvreLaConnexion() throws Exception {
        // The URL is the only argument. The expected output shows the masked URL, so the raw
        // password is never printed.
        Lanceur.Resultat resultat = Lanceur.lancer(dossier, CompteBdd.class, urlHsqldb());
        assertEquals(0, resultat.code(), resultat.sortie());
        assertTrue(resultat.sortie().contains("Ouverture jdbc:hsqldb:sa/*****@"), resultat.sortie());
        assertTrue(resultat.sortie().contains(" OK!"), resultat.sortie());
    }
}
