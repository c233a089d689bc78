/*
 * Ant task that guesses the encoding of the file named by fichierEntree. It stores the resulting
 * string in the project property named by encodageDetecte.
 */
package taches.generiques;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Detection de l'encodage d'un fichier (si possible)
 * 
 */
public class TacheDetectionEncodageFichier extends Task {

    //--------------------------------------------------------------------------
    // Champs

    private String fichierEntree;

    /**
     * Holds the name of the property to set, not the encoding itself.
     */
    private String encodageDetecte;

    /* (non-Javadoc)
     *
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {

        Project antProject = this.getProject();

        // The fully qualified name selects the GenerationEncodageFichier class of the
        // composants.generiques package, not the class of the same name in this package.
        composants.generiques.GenerationEncodageFichier objet = new composants.generiques.GenerationEncodageFichier();

        try {
            String encodage = objet.detecterEncodage(fichierEntree);
            // The property receives whatever string detecterEncodage returns.
            antProject.setProperty(encodageDetecte, encodage);
        }
        catch (IOException e) {

            // A read error fails the build.
            throw new BuildException(e.getMessage(), e);
        }

    }

    //--------------------------------------------------------------------------
    // Setters

    public void setFichierEntree(String fichierEntree) {
        this.fichierEntree = fichierEntree;
    }

    public void setEncodageDetecte(String encodageDetecte) {
        this.encodageDetecte = encodageDetecte;
    }



}
