/*
 * Tests ComparaisonEntreFichiers and the two GenerationEncodageFichier classes of
 * composants.generiques and taches.generiques on files written into a per-test temporary folder.
 * They run the programs in a child JVM, call them directly, and execute targets of the example Ant
 * file. Before each test, two three-line files are rewritten that differ only on their second
 * line, which the delta reports as "ligne numero 1".
 */
package composants.generiques;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import composants.basiques.Lanceur;

class TraitementsFichiersTest {

    @TempDir
    File dossier;

    File reference;
    File evalue;

    @BeforeEach
    void fichiers() throws Exception {
        reference = ecrire("reference.txt", "ligne 1\nancienne ligne\nligne 3\n");
        evalue = ecrire("evalue.txt", "ligne 1\nnouvelle ligne\nligne 3\n");
    }

    private File ecrire(String nom, String contenu) throws Exception {
        File fichier = new File(dossier, nom);
        // Written as UTF-8 unless a test rewrites the file in another encoding.
        Files.writeString(fichier.toPath(), contenu, StandardCharsets.UTF_8);
        return fichier;
    }

    /**
     * The delta is expected to show the old line in brackets, then a newline, two tabs and the new
     * line in brackets.
     */
    private void verifierDelta(File delta) throws Exception {
        String contenu = Files.readString(delta.toPath());
        assertTrue(contenu.contains("difference: en ligne numero 1"), contenu);
        assertTrue(contenu.contains("[ancienne ligne]\n\t\t[nouvelle ligne]"), contenu);
    }

    @Test
    void comparaisonEnLigneDeCommande() throws Exception {
        // Relative paths resolve against the child's working directory, and the output folder
        // "res" is created by the program.
        Lanceur.Resultat ok = Lanceur.lancer(dossier, ComparaisonEntreFichiers.class,
                "fichier-entree-1=reference.txt", "fichier-entree-2=evalue.txt", "fichier-sortie=res/delta.txt");
        assertEquals(0, ok.code(), ok.sortie());
        verifierDelta(new File(dossier, "res/delta.txt"));

        Lanceur.Resultat ko = Lanceur.lancer(dossier, ComparaisonEntreFichiers.class,
                "fichier-entree-1=absent.txt", "fichier-entree-2=evalue.txt", "fichier-sortie=delta2.txt");
        // A missing input file ends the program with exit code 99.
        assertEquals(99, ko.code(), ko.sortie());
    }

    @Test
    void comparaisonDeFichiersLatin1EtSortieImpossible() throws Exception {
        String texte = "Les élèves déjà présents à l'école reçoivent leur carnet de liaison complété.\n";
        // Both inputs are Latin-1 bytes; the delta, read back as ISO-8859-1, must keep the
        // accented text intact.
        Files.writeString(reference.toPath(), texte + "ancienne ligne à côté\n", StandardCharsets.ISO_8859_1);
        Files.writeString(evalue.toPath(), texte + "nouvelle ligne à côté\n", StandardCharsets.ISO_8859_1);
        File delta = new File(dossier, "delta.txt");
        assertTrue(new ComparaisonEntreFichiers().executer(reference, evalue, delta));
        String contenu = Files.readString(delta.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(contenu.contains("[ancienne ligne à côté]\n\t\t[nouvelle ligne à côté]"), contenu);

        // The output path is an existing folder, so writing fails and executer returns false
        // instead of throwing.
        assertFalse(new ComparaisonEntreFichiers().executer(reference, evalue, dossier));
    }

    @Test
    void comparaisonParLaTacheAnt() throws Exception {
        File delta = new File(dossier, "ant/delta.txt");
        // The "comparer" target takes the properties fichier1, fichier2 and delta; the "ant"
        // subfolder does not exist beforehand.
        Lanceur.executerExemple("comparer", "fichier1", reference.getPath(), "fichier2", evalue.getPath(),
                "delta", delta.getPath());
        verifierDelta(delta);
    }

    @ParameterizedTest
    @ValueSource(classes = {GenerationEncodageFichier.class, taches.generiques.GenerationEncodageFichier.class})
    void transcodageEnLigneDeCommande(Class<?> programme) throws Exception {
        ecrire("utf8.txt", "Élève à côté\n");
        Lanceur.Resultat ok = Lanceur.lancer(dossier, programme, "fichier-entree=utf8.txt",
                "encodage-entree=UTF-8", "fichier-sortie=iso/sortie.txt", "encodage-sortie=ISO-8859-1");
        assertEquals(0, ok.code(), ok.sortie());
        // Bytes are compared, so each accented character must come out as one ISO-8859-1 byte.
        assertArrayEquals("Élève à côté\n".getBytes(StandardCharsets.ISO_8859_1),
                Files.readAllBytes(new File(dossier, "iso/sortie.txt").toPath()));

        Lanceur.Resultat ko = Lanceur.lancer(dossier, programme, "fichier-entree=absent.txt",
                "encodage-entree=UTF-8", "fichier-sortie=sortie2.txt", "encodage-sortie=ISO-8859-1");
        assertEquals(99, ko.code(), ko.sortie());
    }

    @Test
    void detectionParLaTacheAnt() throws Exception {
        File utf8 = ecrire("accents.txt", "Élève à côté, déjà vu\n");
        Project projet = Lanceur.executerExemple("detecter", "fichier", utf8.getPath());
        // The "detecter" target publishes the detected encoding in the "encodage" property.
        assertEquals("UTF-8", projet.getProperty("encodage"));

        projet = Lanceur.executerExemple("detecter", "fichier", new File(dossier, "absent").getPath());
        // A missing file does not fail the build; the property holds an error text instead.
        assertEquals("KO: problème d'accès au fichier", projet.getProperty("encodage"));
    }

    @ParameterizedTest
    @ValueSource(classes = {GenerationEncodageFichier.class, taches.generiques.GenerationEncodageFichier.class})
    void talendiserRetireLePrefixeEtLesCommentaires(Class<?> classe) throws Exception {
        // Holds a comment line, a blank line, two keys with the "CIR_CAR_" prefix (one whose value
        // contains '='), and a key without the prefix.
        File conf = ecrire("circar.conf", "# commentaire\n\nCIR_CAR_HOTE=srv\nCIR_CAR_URL=a=b\nAUTRE=1\n");
        File talend = new File(dossier, "talend/talend.conf");
        // The method is found by reflection so that the same code drives both classes.
        Method talendiser = classe.getMethod("talendiser", File.class, String.class, File.class, String.class, String.class);
        Object resultat = talendiser.invoke(classe.getConstructor().newInstance(), conf, "UTF-8", talend, "UTF-8", "CIR_CAR");
        assertEquals(Boolean.TRUE, resultat);
        // The comment and blank line are dropped, and "CIR_CAR_" is cut from the keys. "a=b" keeps
        // its inner '=', and AUTRE passes through unchanged.
        assertEquals("HOTE=srv\nURL=a=b\nAUTRE=1\n", Files.readString(talend.toPath()));
    }
}
