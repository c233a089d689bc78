/*
 * Runs the basic programs in a child JVM through Lanceur and checks their exit code and merged
 * output, then drives GestionArguments and Mesurable directly in this JVM. Each test gets its own
 * temporary folder, which serves as the child's working directory.
 */
package composants.basiques;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgrammesBasiquesTest {

    @TempDir
    File dossier;

    @Test
    void emissionCodeRetourSortAvecLeCodeDemandeOu99() throws Exception {
        // "code-retour=3" asks for exit code 3, while a value that does not parse, such as "abc",
        // is expected to end the program with 99.
        assertEquals(3, Lanceur.lancer(dossier, EmissionCodeRetour.class, "code-retour=3").code());
        assertEquals(99, Lanceur.lancer(dossier, EmissionCodeRetour.class, "code-retour=abc").code());
    }

    @Test
    void gestionArgumentsControleLaLigneEtDonneLeSynopsis() throws Exception {
        Lanceur.Resultat ok = Lanceur.lancer(dossier, GestionArguments.class,
                "conf-dir=conf", "context=ctx", "env=BAC2", "interface=RTG");
        // The child's output is the failure message, so a wrong exit code shows what the program
        // printed.
        assertEquals(0, ok.code(), ok.sortie());

        Lanceur.Resultat ko = Lanceur.lancer(dossier, GestionArguments.class,
                "conf-dir=conf", "context=ctx", "env=BAC2", "inconnu=x");
        // With "interface" absent and the unknown "inconnu" given, the expected exit code is 1,
        // and the output must hold both lists followed by the synopsis.
        assertEquals(1, ko.code());
        assertTrue(ko.sortie().contains("Parametres manquants: [interface]"), ko.sortie());
        assertTrue(ko.sortie().contains("Parametres non reconnus: [inconnu]"), ko.sortie());
        assertTrue(ko.sortie().contains("SYNOPSIS"), ko.sortie());
    }

    @Test
    void versionAfficheLaNumerotation() throws Exception {
        Lanceur.Resultat resultat = Lanceur.lancer(dossier, Version.class);
        assertEquals(0, resultat.code());
        assertTrue(resultat.sortie().contains("NUMEROTATION:  01.00.01"), resultat.sortie());
    }

    private GestionArguments gestion() {
        GestionArguments ga = new GestionArguments(GestionArguments.class, "test");
        // Each entry has the form "name#label", and the tests look values up by the part before
        // '#'.
        ga.setNomsArgsObligatoires(new String[] {"fichier#Fichier", "mode#Mode"});
        ga.setNomsArgsOptionnels(new String[] {"trace#Trace"});
        return ga;
    }

    @Test
    void gestionArgumentsRegles() throws Exception {
        GestionArguments ga = gestion();
        // A repeated name and an empty value ("trace=") are both accepted, so setArgs returns
        // true.
        assertTrue(ga.setArgs(new String[] {"fichier=a", "mode=1", "mode=2", "trace="}));
        assertEquals("2", ga.getValeurDuParametre("mode"), "le dernier d'un nom repete gagne");
        assertEquals("", ga.getValeurDuParametre("trace"));

        // Le '=' le plus a droite separe le nom de la valeur.
        GestionArguments erronee = gestion();
        // The split happens at the rightmost '=', so "fichier=a=b" gives the unknown name
        // "fichier=a" and leaves "fichier" missing. "sans-egal" has no '=' and is rejected as
        // well, so setArgs returns false.
        assertFalse(erronee.setArgs(new String[] {"fichier=a=b", "mode=1", "sans-egal"}));
        // After a failed setArgs, reading any value throws instead of returning one.
        assertThrows(ExceptionTechnique.class, () -> erronee.getValeurDuParametre("fichier"));
        ExceptionTechnique e = assertThrows(ExceptionTechnique.class, erronee::getCommandeAnalysee);
        assertTrue(e.getMessage().contains("Parametres manquants: [fichier]"), e.getMessage());
        assertTrue(e.getMessage().contains("Parametres non reconnus: [fichier=a], [sans-egal]"), e.getMessage());
    }

    @Test
    void mesurableDonneLaDureeEnClair() throws Exception {
        Mesurable mesure = new Mesurable();
        // The 20 ms sleep makes the duration nonzero. The regex accepts, for example, "00h00m00s
        // et... 020ms": a single-digit seconds field and exactly three millisecond digits.
        Thread.sleep(20);
        String duree = mesure.getDureeExecution();
        assertTrue(duree.matches("00h00m0\\ds et\\.\\.\\. \\d{3}ms"), duree);
        String etat = mesure.getTempsDeTraitement();
        // The report is expected to embed the same end time that getFinExecution returns.
        assertTrue(etat.contains("Fin  :" + mesure.getFinExecution()), etat);
        assertEquals(duree, mesure.getDureeExecution(), "la fin posee reste la meme");
    }
}
