/*
 * Ant task that builds a CompteSsh from the url attribute and prints the masked URL and the result
 * of verifier. It then sets the login, password, address, port, URL, masked URL and access flag as
 * project properties. When alias is non-empty, every property name gets alias plus "." as a
 * prefix. A failure raised as ExceptionTechnique stops the build.
 */
package taches.generiques;

import composants.basiques.ExceptionTechnique;
import composants.generiques.CompteSsh;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Donnees de connexion sur un serveur ssh
 * 
 */
public class TacheCompteSsh extends Task {

    //--------------------------------------------------------------------------
    // Champs

    private String url;

    private String alias;

    /* (non-Javadoc)
     *
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        boolean verbose = true;
        Project antProject = this.getProject();

        try {
            // An ExceptionTechnique raised in this block (bad string) fails the build.
            CompteSsh compte = new CompteSsh(url);
        if (verbose) {
            System.out.println("URL analysée : " + compte.getUrlMasquee());
        }

        String accessible = "";
        // The check result is only recorded: a false value still leads to every property being
        // set.
        boolean ok = compte.verifier();
        System.out.println("ACCES:"+ok);

        accessible = (ok) ? "true" : "false";

        // With alias "srv", the keys become "srv.login", "srv.accessible" and so on; without it
        // the unprefixed names are shared with any other task writing them.
        if (alias != null && alias.length()>0) {
            antProject.setProperty(alias+"."+"login", compte.getLogin());
            antProject.setProperty(alias+"."+"pass", compte.getPass());
            antProject.setProperty(alias+"."+"adresse", compte.getAdresse());
            antProject.setProperty(alias+"."+"port", compte.getPort());
            antProject.setProperty(alias+"."+"url", compte.getUrl());
            antProject.setProperty(alias+"."+"urlMasquee", compte.getUrlMasquee());
            antProject.setProperty(alias+"."+"accessible", accessible);
        } else {
            antProject.setProperty("login", compte.getLogin());
            antProject.setProperty("pass", compte.getPass());
            antProject.setProperty("adresse", compte.getAdresse());
            antProject.setProperty("port", compte.getPort());
            antProject.setProperty("url", compte.getUrl());
            antProject.setProperty("urlMasquee", compte.getUrlMasquee());
            antProject.setProperty("accessible", accessible);
        }

        } catch (ExceptionTechnique e) {
			// Wrapping in a BuildException is what makes Ant stop the build with this message.
			throw new BuildException(e.getMessage(), e);
		}

    }

    //--------------------------------------------------------------------------
    // Setters

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }


}
