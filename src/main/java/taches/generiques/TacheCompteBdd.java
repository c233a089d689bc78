/*
 * Ant task that builds a CompteBdd from the url attribute and prints the masked URL and the result
 * of verifier. It then publishes the connection's parts and that result as project properties. The
 * alias attribute, when set, is the prefix of every property name. Any ExceptionTechnique is
 * turned into a BuildException.
 */
package taches.generiques;

import composants.basiques.ExceptionTechnique;
import composants.generiques.CompteBdd;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Donnees de connexion à une base de données
 * 
 */
public class TacheCompteBdd extends Task {

    //--------------------------------------------------------------------------
    // Champs

    private String url;

    private String alias;

    /*
     * (non-Javadoc)
     *
     * @see org.apache.tools.ant.Task#execute()
     */

    @Override
    public void execute() throws BuildException {
        boolean verbose = true;
        Project antProject = getProject();

        try {
            // An ExceptionTechnique raised anywhere in this block (bad string) fails the build.
            CompteBdd compte = new CompteBdd(url);
            if (verbose) {
                System.out.println("URL analysée : " + compte.getUrlMasquee());
            }

            String accessible = "";
            // The connection test result does not stop the task; it is only printed and stored.
            boolean ok = compte.verifier();
            System.out.println("ACCES:" + ok);

            // Ant properties are strings, so the boolean is stored as "true" or "false".
            accessible = (ok) ? "true" : "false";

            // With alias "prod" the keys become "prod.login", "prod.url" and so on. A null or
            // empty alias uses the bare names, so two such tasks in one build write to the same
            // property names.
            if ((alias != null) && (alias.length() > 0)) {
                antProject.setProperty(alias + "." + "login", compte.getLogin());
                antProject.setProperty(alias + "." + "pass", compte.getPass());
                antProject.setProperty(alias + "." + "adresse", compte.getAdresse());
                antProject.setProperty(alias + "." + "port", compte.getPort());
                antProject.setProperty(alias + "." + "instance", compte.getInstance());
                antProject.setProperty(alias + "." + "driver", compte.getDriver());
                antProject.setProperty(alias + "." + "classeDuDriver", compte.getClasseDuDriver());
                antProject.setProperty(alias + "." + "url", compte.getUrl());
                antProject.setProperty(alias + "." + "urlMasquee", compte.getUrlMasquee());
                antProject.setProperty(alias + "." + "accessible", accessible);
            }
            else {
                antProject.setProperty("login", compte.getLogin());
                antProject.setProperty("pass", compte.getPass());
                antProject.setProperty("adresse", compte.getAdresse());
                antProject.setProperty("port", compte.getPort());
                antProject.setProperty("instance", compte.getInstance());
                antProject.setProperty("driver", compte.getDriver());
                antProject.setProperty("classeDuDriver", compte.getClasseDuDriver());
                antProject.setProperty("url", compte.getUrl());
                antProject.setProperty("urlMasquee", compte.getUrlMasquee());
                antProject.setProperty("accessible", accessible);
            }

        }
        catch (ExceptionTechnique e) {
            // The original exception is kept as the cause, and its message becomes the build
            // failure message shown by Ant.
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
