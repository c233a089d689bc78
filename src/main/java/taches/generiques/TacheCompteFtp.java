package taches.generiques;

import composants.basiques.ExceptionTechnique;
import composants.generiques.CompteFtpEtendu;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Description des éléments de connexion à un compte FTP
 * 
 */
public class TacheCompteFtp extends Task {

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
            // An ExceptionTechnique raised in this block (bad string, server unreachable, login
            // refused) fails the build.
            CompteFtpEtendu compte = new CompteFtpEtendu(url);
        if (verbose) {
            System.out.println("URL analysée : " + compte.getUrlMasquee());
        }

        String accessible = "";
        // Once the constructor has connected, properties are set whatever verifier says;
        // accessible holds "true" or "false".
        boolean ok = compte.verifier();
        System.out.println("ACCES:"+ok);

        accessible = (ok) ? "true" : "false";

        // With an alias every key is prefixed with "alias.". Without an alias the bare names
        // overwrite those set by other tasks of this kind.
        if (alias != null && alias.length()>0) {
            antProject.setProperty(alias+"."+"login", compte.getLogin());
            antProject.setProperty(alias+"."+"pass", compte.getPass());
            antProject.setProperty(alias+"."+"adresse", compte.getAdresse());
            antProject.setProperty(alias+"."+"port", compte.getPort());
            antProject.setProperty(alias+"."+"url", compte.getUrl());
            antProject.setProperty(alias+"."+"urlMasquee", compte.getUrlMasquee());
            antProject.setProperty(alias+"."+"dossier", compte.getDossier());
            antProject.setProperty(alias+"."+"accessible", accessible);
        } else {
            antProject.setProperty("login", compte.getLogin());
            antProject.setProperty("pass", compte.getPass());
            antProject.setProperty("adresse", compte.getAdresse());
            antProject.setProperty("port", compte.getPort());
            antProject.setProperty("url", compte.getUrl());
            antProject.setProperty("urlMasquee", compte.getUrlMasquee());
            antProject.setProperty("dossier", compte.getDossier());
            antProject.setProperty("accessible", accessible);
        }

        } catch (ExceptionTechnique e) {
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
