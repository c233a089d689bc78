/*
 * Ant task that passes two input file names and an output file name, each taken from a task
 * attribute, to a ComparaisonEntreFichiers instance.
 */
package taches.generiques;

import composants.generiques.ComparaisonEntreFichiers;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Comparaison de fichiers
 * 
 */
public class TacheComparaisonEntreFichiers extends Task {

    //--------------------------------------------------------------------------
    // Champs

    private String url;

    private String alias;


    private String fichierEntree1;

    private String fichierEntree2;

    private String fichierSortie;

    /* (non-Javadoc)
     *
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        boolean verbose = true;
        Project antProject = this.getProject();

        ComparaisonEntreFichiers comparaison = new ComparaisonEntreFichiers();

        // Before execute, Ant calls each setter for the matching attribute of the task element; an
        // attribute left out stays null and is passed on as null.
        comparaison.executer(fichierEntree1, fichierEntree2, fichierSortie);
    }

    //--------------------------------------------------------------------------
    // Setters

    public void setFichierEntree1(String fichierEntree1) {
        this.fichierEntree1 = fichierEntree1;
    }

    public void setFichierEntree2(String fichierEntree2) {
        this.fichierEntree2 = fichierEntree2;
    }

    public void setFichierSortie(String fichierSortie) {
        this.fichierSortie = fichierSortie;
    }




}
