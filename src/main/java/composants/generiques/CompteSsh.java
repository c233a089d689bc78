/*
 * Wraps one SSH account, described by a single connection string, and uses JSch to run remote
 * shell commands and to move files over SCP. The constructor splits the string into login,
 * password, host, port and folder. Each public operation then opens its own session with strict
 * host key checking, loads the user's known_hosts file when there is one, and disconnects at the
 * end. executer puts precommande in front of the commands, gathers standard output into a list of
 * lines and stores the exit status in codeRetour, which verifier, copierConf and
 * sauverEnvironnement read straight after calling it. The single-file copies carry out the scp
 * source and sink exchanges byte by byte, and the directory methods loop over them.
 */
package composants.generiques;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import composants.basiques.ExceptionTechnique;
import composants.basiques.Mesurable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompteSsh extends Mesurable {

    /**
     * Raw connection string kept exactly as given; getUrl returns it with the password in clear,
     * unlike getUrlMasquee and toString.
     */
    private String urlSsh = "";
        private String login="";
        private String pass="";
        private String adresse="";
        private String port="";
        private String dossier="";
    /**
     * Exit status of the last command run by executer, or -99 before any run and after a run that
     * failed before the channel closed.
     */
    private int codeRetour = -99;
    /**
     * Shell text sent in front of every command of executer, so the profile files are sourced in
     * the same exec as the commands and their environment applies to them.
     */
    private String precommande = ". /etc/profile\n . ~/.profile\n";
    /**
     * Connection timeout in milliseconds, passed to session.connect by executer and by the
     * remote-to-local copy; the local-to-remote copy connects without it.
     */
    private int timeout = 100000;

    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Set by chargerEnvironnement and sauverEnvironnement; executer only writes it to the log.
     */
    private File rfdEnv = null;

    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @return the pass
     */
    public String getPass() {
        return pass;
    }

    /**
     * @return the adresse
     */
    public String getAdresse() {
        return adresse;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return urlSsh;
    }
    
    public String getDossier() {
        return dossier;
    }


    public String getUrlMasquee(){
        return getLogin()+"/*****@"+getAdresse()+":"+getPort()+"/"+getDossier();
    }

    public CompteSsh(String urlSsh) throws ExceptionTechnique {
        
        log.info("CompteSsh");
        this.urlSsh=urlSsh;
        
        Pattern patternUrlSsh;
        Matcher matcherUrlSsh;
        
        // Groups are login, password, host, port, optional slash and folder; "u/p@h:22/d/e" gives
        // login u, password p, host h, port 22 and folder d/e. Port is [0-9]*, so an empty port
        // passes here but makes Integer.parseInt throw once a session is opened.
        patternUrlSsh = Pattern.compile("(.*)/(.*)@(.*):([0-9]*)(/|)(.*)");
        matcherUrlSsh = patternUrlSsh.matcher(urlSsh);
        if (!matcherUrlSsh.matches()) {
            log.severe("Chaine de connexion incorrecte");
            throw new ExceptionTechnique("######ERR01: Chaine de connexion incorrecte: "+urlSsh);
        }
        this.login=matcherUrlSsh.group(1);
        this.pass=matcherUrlSsh.group(2);
        this.adresse=matcherUrlSsh.group(3);
        this.port=matcherUrlSsh.group(4);
        // The pattern always has six groups, so this test always holds, and dossier is the empty
        // string when the string has no path after the port.
        if (matcherUrlSsh.groupCount() > 5){
            this.dossier = matcherUrlSsh.group(6);
        }
        
        
    }
    
    /**
     * Runs pwd and returns true only when its exit status is 0; a connection failure is caught
     * inside executer and leaves -99, so it also returns false.
     */
    public boolean verifier() throws ExceptionTechnique {
        boolean statut = true;
        
        List<String> resultat=executer("TEST", "pwd");
        if (getCodeRetour() != 0) {
            statut = false;
        }else{
            String res="";
            for (int i=0; i<resultat.size();i++){
                res+=resultat.get(i)+"\n";
            }
            log.info(" (--- debut de flux de test: --->\n" 
                    + "	(                              >\n" 
                    + res
                    + "	>                              )\n"
                    + "	>----- fin de flux de test: ---)");
        }

        return statut;
    }

    /**
     * Masks the password; the CheminFtp label shows the folder parsed from the connection string.
     */
    public String toString() {
        String chaine = "";
        chaine += "Utilisateur=" + this.getLogin();
        chaine += ",Pass=*****";
        chaine += ",Serveur=" + this.getAdresse();
        chaine += ",Port=" + this.port;
        chaine += ",CheminFtp=" + this.dossier;

        return chaine;
    }

    public int getCodeRetour() {
        return codeRetour;
    }
    
    /**
     * Logs the label together with the commands, then delegates to the one-argument executer.
     */
    public List<String> executer(
            String libelle,
            String commandes) {

        log.info("[" + libelle + "]\n" + commandes);

        List<String> resultat=executer(commandes);
        
        return resultat;
    }
   
    /**
     * Runs the commands in one exec channel and returns stdout split into lines. It sets
     * codeRetour from the channel exit status, and resets it to -99 if any step throws.
     */
    public List<String> executer(
            String commandes) {

        int statut = 1;

        JSch jsch;
        Session session = null;
        List<String> list = new ArrayList<String>();
        String resultat="";

        ChannelExec channel = null;
        InputStream in = null;
        
        // Timing starts here, but setTopArrivee is reached only on the success path.
        this.setTopDepart();
        
        try {
            jsch = new JSch();

            session = jsch.getSession(this.getLogin(), this.getAdresse(), Integer.parseInt(this.getPort()));
            session.setPassword(this.getPass());
            java.util.Properties config = new java.util.Properties();
            // With strict checking, connect throws unless the host key is already in the loaded
            // known hosts; the exception is caught below.
            config.setProperty("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            // Must come before connect so the known hosts are in place when the host key is
            // checked.
            chargerHotesConnus(jsch);
            session.connect(timeout);
            log.info("-- Connexion OK !");

            
            String commandeComplete="";
            channel = (ChannelExec) session.openChannel("exec");

            // precommande and the caller's commands are joined into one string, so a single remote
            // shell runs both in order.
            commandeComplete += precommande;
            log.info("-- Recherche fichier env " + rfdEnv);

            log.info("-- Execution");
            channel.setCommand(commandeComplete+commandes);
            channel.setOutputStream(System.out);

            in = channel.getInputStream();
            channel.connect();

            int tailleBuffer = 1024;
            byte[] tmp = new byte[tailleBuffer];

            statut = 1;
            log.info(
                    " (--- debut de flux de commande: --->\n"
                    + "	(                                  >\n");

            // Polling loop: it drains every byte available, then checks whether the channel has
            // closed. If not, it sleeps one second and polls again, so a command that has not
            // closed by the first check costs at least one extra second.
            while (statut == 1) {

                while (true) {

                    // lecture de tout ce qui est disponible avant de tester la fin du canal
                    if (in.available() > 0) {
                        // Reads at most 1024 bytes per pass and decodes each chunk separately with
                        // the platform default charset before appending it to resultat.
                        int i = in.read(tmp, 0, tailleBuffer);
                        if (i >= 0) {
                            log.info(new String(tmp, 0, i) + "	|--- suite de flux de commande: ---|");
                            resultat+=new String(tmp, 0, i);
                            continue;
                        }
                    }

                    // Checked only once nothing is left to read, so output that arrived before the
                    // close is already in resultat when the exit status is taken.
                    if (channel.isClosed()) {
                        codeRetour = channel.getExitStatus();
                        log.info("before exit-status: " + codeRetour);
                        channel.setInputStream(null);

                        statut = 0;
                    }

                    try {

                        if (statut == 1) {
                            Thread.sleep(1000);

                        }
                        // The inner loop always runs one pass here; the outer loop repeats until
                        // statut turns 0.
                        break;

                    } catch (Exception ee) {
                        log.severe("########### " + ee.getMessage());
                        break;
                    }

                }
                
            }
            
            // Pads the code to at least two characters: 0 becomes " 0", while -99 stays "-99".
            String strCodeRetour=String.format("%2s", codeRetour);
            log.info("	>                                  )\n"
                    + "	> * code retour d'execution:  "+strCodeRetour + " * )\n"
                    + "	>----- fin de flux de commande: ---)");

            log.info("fin de session");
            this.setTopArrivee();
            channel.setOutputStream(null);
            channel.setErrStream(null);
            log.info("-- Deconnexion");

        } catch (Exception e) {
            // Failures are logged at info level, and the caller learns of them only through
            // codeRetour.
            log.info(e.getMessage());
            // Rien n'a ete execute: le code retour d'un appel precedent ne reste pas.
            codeRetour = -99;
        } finally {
            // Runs on every path, so the session is closed whether the command succeeded or threw.
            if (session != null) session.disconnect();
        }

        
        // split drops trailing empty strings, so "a\nb\n" gives [a, b], while empty output gives a
        // list with one empty string, which the listing callers skip.
        String[] lignes = resultat.split("\n");
        
        list=new ArrayList<String>(Arrays.asList(lignes));

        return list;
    }

    /**
     * Downloads with scp -f. If fichierVers is an existing directory, each file goes inside it
     * under the name the remote side sends; otherwise it is written to fichierVers itself. Returns
     * false on any scp error, on an exception, or when the local path does not exist afterwards.
     */
    public boolean copierFichierDepuisDistantVersLocal(
            String fichierDepuis,
            String fichierVers) {

        boolean statut = true;

        String prefix = null;
        String messageErreur = "";

        this.setTopDepart();
        FileOutputStream fos = null;
        Session session = null;
        
        try {

            JSch jsch;
            Channel channel = null;

            jsch = new JSch();

            session = jsch.getSession(this.getLogin(), this.getAdresse(), Integer.parseInt(this.getPort()));
            session.setPassword(this.getPass());
            java.util.Properties config = new java.util.Properties();
            config.setProperty("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            chargerHotesConnus(jsch);
            session.connect(timeout);

            // exec 'scp -f rfile' remotely
            String commande = "scp -f " + fichierDepuis;

            // prefix stays null for a plain file path, and later selects the name used for the
            // FileOutputStream.
            if (new File(fichierVers).isDirectory()) {
                prefix = fichierVers + File.separator;
            } else {
                // creation du repertoire parent du fichier local
                File repertoireParent = new File(fichierVers).getParentFile();
                if (repertoireParent != null) {
                    repertoireParent.mkdirs();
                }
            }

            // get I/O streams for remote scp
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(commande);

            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();

            channel.connect();

            byte[] buf = new byte[1024];

            // send '\0'
            buf[0] = 0;
            // A single null byte tells the remote scp to send the first header.
            out.write(buf, 0, 1);
            out.flush();

            while (true) {
                // checkAck consumes the first header byte: 'C' starts a "C<mode> <size> <name>\n"
                // record, and anything else ends the loop.
                int c = checkAck(in);

                if (c != 'C') {
                    log.info("-- Deconnexion");
                    session.disconnect();
                    // -1 marque la fin des fichiers; 1 ou 2 une erreur du scp distant
                    if (c != -1) statut = false;
                    break;
                }

                // Skips the four mode digits and the space that follow 'C'.
                in.read(buf, 0, 5);

                long filesize = 0L;
                // Parses the size digit by digit up to the space: "123 " gives 1, then 12, then
                // 123.
                while (true) {
                    if (in.read(buf, 0, 1) < 0) {
                        break;
                    }
                    if (buf[0] == ' ') {
                        break;
                    }
                    filesize = filesize * 10L + (buf[0] - '0');
                }

                String file = null;
                // Reads the name one byte at a time into buf until the newline; the name then ends
                // the header.
                for (int i = 0;; i++) {
                    in.read(buf, i, 1);
                    if (buf[i] == 0x0a) {
                        file = new String(buf, 0, i);
                        break;
                    }
                }

                // send '\0'
                buf[0] = 0;
                // Acknowledges the header so the remote side starts sending the file content.
                out.write(buf, 0, 1);
                out.flush();

                // read a content of fichierDepuis
                fos = new FileOutputStream(prefix == null ? fichierVers : prefix + file);
                int nbOctets;
                while (true) {
                    // Each read asks for the smaller of the buffer size and the bytes left: 2500
                    // bytes are read as 1024, 1024 and 452.
                    if (buf.length < filesize) {
                        nbOctets = buf.length;
                    } else {
                        nbOctets = (int) filesize;
                    }
                    nbOctets = in.read(buf, 0, nbOctets);
                    if (nbOctets < 0) {
                        // error 
                        break;
                    }
                    fos.write(buf, 0, nbOctets);
                    filesize -= nbOctets;
                    // Stops exactly at the announced size, so the status byte that follows the
                    // data is not written into the file.
                    if (filesize == 0L) {
                        break;
                    }
                }
                fos.close();
                fos = null;

                // After the data, the remote side sends a status byte, and anything other than 0
                // fails the copy.
                if (checkAck(in) != 0) {
                    statut = false;
                    break;
                }

                // send '\0'
                buf[0] = 0;
                // Acknowledges the file, then loops to read the next header; end of stream (-1)
                // leaves statut true.
                out.write(buf, 0, 1);
                out.flush();
            }

        } catch (Exception e) {
            // The exception goes to standard output, and fos is closed so the partial file is
            // released.
            System.out.println(e);
            statut = false;

            try {

                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ee) {
                messageErreur = ee.toString();
            }
        } finally {
            this.setTopArrivee();
            if (session != null) session.disconnect();
            // A copy also counts as failed if the local path is missing afterwards; when
            // fichierVers is an existing directory this check always passes.
            statut = statut && new File(fichierVers).exists();
            if (statut) {
                log.info("-- Copie avec succès \n\t\t" + "depuis: " + fichierDepuis + "\n\t\tvers: " + fichierVers);
            }else{
                log.severe("##ERR01 Copie en echec \n\t\t" + "depuis: " + fichierDepuis + "\n\t\tvers: " + fichierVers+"\n\t\t"+messageErreur);
            }
        }

        return statut;

    }

    /**
     * Looks for known_hosts under ~/.ssh in the user's home directory; when the file is absent
     * nothing is loaded, and the strict checking set by callers then makes connect fail.
     */
    private void chargerHotesConnus(JSch jsch) throws JSchException {
        File fichierHotes = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (fichierHotes.exists()) {
            jsch.setKnownHosts(fichierHotes.getAbsolutePath());
        }
    }

    /**
     * Reads one reply byte and returns it unchanged: 0 means success, -1 means end of stream, and
     * 1 or 2 mean an error whose message line is consumed up to the newline and printed to
     * standard output. Any other byte, such as 'C' or 'T', is returned without reading more.
     */
    static int checkAck(InputStream in) throws IOException {
        int b = in.read();

        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) {
            return b;
        }
        if (b == -1) {
            return b;
        }

        if (b == 1 || b == 2) {
            StringBuffer sb = new StringBuffer();
            int c;
            do {
                c = in.read();
                sb.append((char) c);
            } while (c != '\n' && c != -1);
            if (b == 1) { // error
                System.out.print(sb.toString());
            }
            if (b == 2) { // fatal error
                System.out.print(sb.toString());
            }
        }
        return b;
    }

    /**
     * Uploads one local file with scp -t. It sends the times, the header, the content and a
     * closing null byte, waiting for a zero acknowledgement after each, and returns false when the
     * local file is missing or any step fails.
     */
    public boolean copierFichierDepuisLocalVersDistant(String fichierDepuis, String fichierVers) {

        boolean statut = true;
        log.info("-- Copie fichier local "+fichierDepuis+" vers fichier distant "+fichierVers);

        if (new File(fichierDepuis).exists()) {

            FileInputStream fis = null;
            Session session = null;

            try {

                JSch jsch;
                Channel channel = null;

                jsch = new JSch();

                session = jsch.getSession(this.getLogin(), this.getAdresse(), Integer.parseInt(this.getPort()));
                session.setPassword(this.getPass());
                java.util.Properties config = new java.util.Properties();
                config.setProperty("StrictHostKeyChecking", "yes");
                session.setConfig(config);
                chargerHotesConnus(jsch);
                // Connects without the timeout field, unlike the other two session methods.
                session.connect();

                boolean ptimestamp = true;

                // exec 'scp -t rfile' remotely
                String commande = "scp " + (ptimestamp ? "-p" : "") + " -t " + fichierVers;

                // get I/O streams for remote scp
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(commande);
                OutputStream out = channel.getOutputStream();
                InputStream in = channel.getInputStream();

                channel.connect();

                // The remote sink sends 0 once it is ready to receive.
                if (checkAck(in) != 0) {
                    throw new IOException("Acquittement scp en echec vers " + fichierVers);
                }

                File file = new File(fichierDepuis);

                if (ptimestamp) {
                    // Sends "T<mtime> 0 <atime> 0\n" with the modification time in seconds used
                    // for both: a lastModified of 5000 ms gives "T5 0 5 0\n".
                    commande = "T" + (file.lastModified() / 1000) + " 0";
                    // The access time should be sent here,
                    // but it is not accessible with JavaAPI ;-<
                    commande += (" " + (file.lastModified() / 1000) + " 0\n");
                    out.write(commande.getBytes());
                    out.flush();
                    if (checkAck(in) != 0) {
                        throw new IOException("Acquittement scp en echec vers " + fichierVers);
                    }
                }

                // send "C0644 filesize filename", where filename should not include '/'
                long filesize = (file.length());
                // The mode is always 0644; a 300-byte "conf/a.conf" gives the header "C0644 300
                // a.conf\n".
                commande = "C0644 " + filesize + " ";
                // Only the part after the last '/' is sent, and only when that '/' is not the
                // first character.
                if (fichierDepuis.lastIndexOf('/') > 0) {
                    commande += fichierDepuis.substring(fichierDepuis.lastIndexOf('/') + 1);
                } else {
                    commande += fichierDepuis;
                }
                commande += "\n";
                out.write(commande.getBytes());
                out.flush();
                if (checkAck(in) != 0) {
                    throw new IOException("Acquittement scp en echec vers " + fichierVers);
                }

                // send a content of fichierDepuis
                fis = new FileInputStream(fichierDepuis);
                byte[] buf = new byte[1024];
                // Copies until read returns -1 or 0, then closes the stream so it is not left
                // open.
                while (true) {
                    int len = fis.read(buf, 0, buf.length);
                    if (len <= 0) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
                fis.close();
                fis = null;
                // send '\0'
                buf[0] = 0;
                // A null byte marks the end of the data, and the remote side answers with a final
                // status byte.
                out.write(buf, 0, 1);
                out.flush();
                if (checkAck(in) != 0) {
                    throw new IOException("Acquittement scp en echec vers " + fichierVers);
                }
                out.close();

                channel.disconnect();
                session.disconnect();

                log.info("-- Copie avec succès \n\t\t" + "depuis: " + fichierDepuis + "\n\t\tvers: " + fichierVers);

                // Success returns here directly, after closing the channel and the session itself.
                return true;
            } catch (Exception e) {
                // Any failure in the exchange lands here: the input file and the session are
                // closed, and statut becomes false.
                log.severe(e.getMessage());
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ee) {
                }
                if (session != null) session.disconnect();
                statut = false;
            }

        } else {
            statut = false;
            log.severe("#######ERR001 Le fichier " + fichierDepuis + " n'existe pas !");
        }
        
        if (statut) {
            log.info("-- Copie avec succès \n\t\t" + "depuis: " + fichierDepuis + "\n\t\tvers: " + fichierVers);
        }else{
            log.severe("##ERR02 Copie en echec \n\t\t" + "depuis: " + fichierDepuis + "\n\t\tvers: " + fichierVers);
        }

        return statut;
    }

    /**
     * Lists the regular files of the remote directory, downloads each one into repertoireVers, and
     * returns the raw listing. Failures of single copies are only logged and do not change the
     * result.
     */
    public List<String> copierContenuRepertoireDepuisDistantVersLocal(
            String repertoireDepuis,
            String repertoireVers,
            String filtreExtension) {
        
        log.info("-- copie du repertoire distant "+repertoireDepuis+" vers "+repertoireVers);
        
        // Creates the local target directory before any download, so each copy writes into an
        // existing directory.
        new File(repertoireVers).mkdirs();

        List<String> fichierSources = null;
        
        
        String commandeLs="cd "+repertoireDepuis+"\n";
        if (filtreExtension == null || filtreExtension.length()==0){
            // ls -p puts a trailing slash on directories, and grep -v / removes them, leaving
            // plain files only.
            commandeLs+="ls -p | grep -v /\n";//Tous les fichiers  
            fichierSources = executer("Liste dans repertoire "+repertoireDepuis, commandeLs);
        }else{
            // The extension filter is a shell glob, so "*.csv" lists only names ending in .csv;
            // with no match, ls writes nothing to stdout.
            commandeLs+="ls -p *"+filtreExtension+" | grep -v /\n";//Fichiers avec l'extension demandee
            fichierSources = executer("Liste dans repertoire "+repertoireDepuis, commandeLs);
        }
        
        for (String nomFichier:fichierSources){
            // Skips the empty line that executer returns for an empty listing.
            if (!nomFichier.equals("")){
                log.info("copie du fichier ["+nomFichier+"]");

                // Paths are joined with "/", so the directory arguments should not end with one.
                String nomSource = repertoireDepuis + "/" + nomFichier;
                String nomDestination = repertoireVers + "/" + nomFichier;

                boolean copie = copierFichierDepuisDistantVersLocal(nomSource, nomDestination);

                if (copie) {
                    log.info("copie en succes du fichier " + nomFichier);
                }else{
                    log.severe("copie en echec du fichier " + nomFichier);
                }

            }//fin de if
        }//fin de for

        return fichierSources;
    }

    /**
     * Value in milliseconds, used by the connect calls that take a timeout.
     */
    public void setTimeout(int timeout){
        this.timeout=timeout;
    }
    
    /**
     * First moves every *.conf in repertoire/conf into a new save/<timestamp> folder, then uploads
     * fichierConf there under its own name. Returns false when the local file is missing, when the
     * backup command returns 2 or more, or when the upload fails.
     */
    public boolean copierConf(File fichierConf, String repertoire) throws ExceptionTechnique {
        boolean ret=false;
        
        if (!fichierConf.exists()){
            log.severe("Le fichier de conf: "+fichierConf.getAbsolutePath()+" n'existe pas");
        }else{ret=true;
        
            String repertoireVersConf = repertoire + "/conf";
            String fichierDepuisConf=fichierConf.getAbsolutePath();
            String fichierVersConf = repertoireVersConf + "/"+fichierConf.getName();

            //Sauver avant de copier le nouveau fichier
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm");        
            // The time part of the folder name uses an h between hours and minutes, for example
            // 09h30, so one backup folder is made per minute.
            String horodatage = formater.format(new Date());

            executer("SauverConf",
                   "mkdir -p "+repertoireVersConf+"/save/"+horodatage+"\n"+
                   "cd "+repertoireVersConf+"\n"+
                   "mv *.conf "+repertoireVersConf+"/save/"+horodatage
            );
            int retour=getCodeRetour();
            System.out.println("Code retour="+retour);
            // Any code below 2 lets the upload go ahead, and 2 or more stops it; a status of 1
            // therefore does not block the upload.
            if (!(getCodeRetour() < 2)) {
                log.severe("## Sauvegarde du fichier de conf en echec");
                ret=false;
            }
            

            if (ret){

                log.info("Copie depuis "+fichierDepuisConf+" vers "+fichierVersConf);
                ret = copierFichierDepuisLocalVersDistant(fichierDepuisConf, fichierVersConf);

            }
        
        }
        
        return ret;
         
    }
    
    /**
     * Stores the file in rfdEnv only when it is non-null and exists, and returns whether it was
     * stored; a rejected file leaves the previous value in place.
     */
    public boolean chargerEnvironnement(File rfdEnv) throws ExceptionTechnique, IOException {
        boolean statut = true;

        if (rfdEnv == null) {
            statut = false;
            log.warning("** Le descripteur de fichier d'environnement est nul");
        } else {
            if (!rfdEnv.exists()) {
                statut = false;

                log.warning("** Le fichier d'environnement " + rfdEnv.getAbsolutePath() + " n'existe pas");
            } else {
                this.rfdEnv = rfdEnv;
                
                log.info("-- Le fichier d'environnement " + rfdEnv.getAbsolutePath() + " a été chargé");

            }
        }

        return statut;
    }

    
    /**
     * Checks the connection with verifier, then runs env and writes each output line to the file
     * in UTF-8. It returns true only when the last command run exited with 0.
     */
    public boolean sauverEnvironnement(File fichierEnvironnement) throws ExceptionTechnique, IOException {
        
        this.setTopDepart();

        if (verifier()) {

            // Only stdout is gathered, so the file holds what env printed after precommande was
            // sourced.
            List<String> resultatExecution=executer("Env", "env\n");

            String encodageFichier = "UTF-8";
            log.info("Debut creation fichier en sortie: " + fichierEnvironnement.getAbsolutePath());

            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fichierEnvironnement.getAbsolutePath()), encodageFichier);
            BufferedWriter bw = new BufferedWriter(osw);
            PrintWriter pw = new PrintWriter(bw);
            
            for (String ligneCommande:resultatExecution){
                pw.println(ligneCommande);
            }

            
            
            // Closing bw also closes the underlying file stream, after its buffered lines have
            // been flushed.
            bw.flush();
            bw.close();
            pw.flush();
            pw.close();

            log.info("Fin creation fichier en sortie: " + fichierEnvironnement.getAbsolutePath());


            // The file just written becomes the environment descriptor, the same field that
            // chargerEnvironnement sets.
            this.rfdEnv = fichierEnvironnement;

        }

        
        // When verifier fails, env is not run, and codeRetour still holds the pwd status, so false
        // is returned.
        boolean statut = false;

        if (getCodeRetour() == 0) {
            statut = true;
        }

        return statut;
        
    }
    
    /**
     * Sample run: checks the connection, backs up the remote .conf files, uploads one file from
     * the local conf folder, and exits with 0 or 99.
     */
    public static void main1(String[] args) {
        
        
        boolean statut = true;
        
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm");        
        String horodatage = formater.format(new Date());
        
        try {

            CompteSsh ssh = new CompteSsh("utilisateur1/MOT_DE_PASSE@10.167.138.202:22");
            System.out.println(ssh.toString());

            ssh.verifier();

            //Sauver avant de copier le nouveau fichier
            String repertoireConf = "/app/utilisateur1/PoleProgiciels/interfaces/rh_int-s/conf";
            ssh.executer("SauverConf",
                   "mkdir -p "+repertoireConf+"/save/"+horodatage+"\n"+
                   "cd "+repertoireConf+"\n"+
                   "mv *.conf "+repertoireConf+"/save/"+horodatage
            );
            int retour=ssh.getCodeRetour();
            System.out.println("Code retour="+retour);
            // Same rule as copierConf: a backup status below 2 does not count as a failure.
            if (!(ssh.getCodeRetour() < 2)) {
                statut=false;
            }
            
            //Copie du nouveau fichier
            String fichierSource="ciride_sel1.conf";
            String desination=repertoireConf+"/"+fichierSource;
            // The upload result replaces statut, so a failed backup is forgotten if the upload
            // succeeds.
            statut = ssh.copierFichierDepuisLocalVersDistant("conf/"+fichierSource, desination);


           
        } catch (ExceptionTechnique ex) {
            System.out.println(ex.getDebug());
            statut = false;
        }

        if (statut) {
            System.out.println("== Fin de traitement en succes - exit=0");
            System.exit(0);
        } else {
            System.err.println("** Fin de traitement en echec - exit=99");
            System.exit(99);
        }
        
    }
    
    /**
     * Sample run that parses a string with a folder part, checks the connection and prints the
     * remote environment.
     */
    public static void main2(String[] args) throws ExceptionTechnique, IOException {
        
        Logger log = Logger.getLogger("Lancement");
        
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm");        
        String horodatage = formater.format(new Date());
        
        boolean statut = true;
        
        
        
        CompteSsh ssh = new CompteSsh("utilisateur2/MOT_DE_PASSE@10.167.138.202:22/toto/tiri");
        System.out.println(ssh.toString());
        
        statut = ssh.verifier();
        ssh.executer("TEST ENV", "env");
       

        if (statut) {
            log.info("== Traitement en succès avec exit=0");
            System.exit(0);
        } else {
            log.severe("## Traitement en echec avec exit=1");
            System.exit(99);
        }
                        
        
    }


    /**
     * Takes the connection string from the first argument when there is one; the exit code is 0 on
     * success and 99 otherwise.
     */
    public static void main(String[] args) throws IOException {
        
        
        boolean statut = true;
        try {

            CompteSsh ssh = new CompteSsh(args.length > 0 ? args[0] : "utilisateur2/MOT_DE_PASSE@10.167.138.202:22");
            ssh.setPrecommande(". /etc/profile\n . ~/.profile\n");
            System.out.println(ssh.toString());
            
            statut = ssh.verifier();
            
            if (statut) {
                System.out.println("Connexion ok");
            }else{
                System.out.println("Connexion en echec");
            }
            
            String commande = "env";
            // The result of env is ignored, so the exit code depends only on verifier.
            ssh.executer(commande);
            
        } catch (ExceptionTechnique ex) {
            System.out.println(ex.getDebug());
            statut = false;
        }

        if (statut) {
            System.out.println("== Fin de traitement en succes - exit=0");
            System.exit(0);
        } else {
            System.err.println("** Fin de traitement en echec - exit=1");
            System.exit(99);
        }
    }

    /**
     * @param precommande the precommande to set
     */
    public void setPrecommande(String precommande) {
        this.precommande = precommande;
    }

    /**
     * Puts back the same profile-sourcing text that the field starts with.
     */
    public void setPrecommandeStandard(){
        this.precommande = ". /etc/profile\n . ~/.profile\n";
    }

    /**
     * Lists the plain files of a remote directory and downloads those ending with filtreExtension,
     * or all of them when the filter is null or empty. Returns false if any single copy fails, but
     * the loop still goes on to the remaining files.
     */
    public boolean copierFichiersDepuisDistantVersLocal(String depuis, String vers, String filtreExtension) throws ExceptionTechnique {
        boolean statut = true;
        
        String commandeCopie = "cd " + depuis + "\n";
        
        // Same directory-excluding listing as copierContenuRepertoireDepuisDistantVersLocal, but
        // here the extension is filtered in Java with endsWith.
        commandeCopie += "ls -p | grep -v /";
        
        List<String> resultatCommande = executer("Copie locale depuis " + depuis, commandeCopie);

        for (int i = 0; i < resultatCommande.size(); i++) {
            String nomFichier = resultatCommande.get(i);

            // Lines reporting a missing directory, and the empty line of an empty listing, are
            // skipped rather than downloaded.
            if (nomFichier.contains("does not exist") || nomFichier.length() == 0) {// si répertoire distant n'est pas encore créé, ou vide

            } else {//récuperation des fichiers à copier
                if (filtreExtension == null || (filtreExtension.length()==0) || nomFichier.endsWith(filtreExtension) ) {
                    log.info("#Pt1: Copie depuis " + depuis + nomFichier + " vers " + vers + "/" + nomFichier);

                    // The remote path is depuis + name with no separator added, so depuis must end
                    // with "/"; the local side adds one.
                    boolean copie = copierFichierDepuisDistantVersLocal(depuis + nomFichier, vers + "/" + nomFichier);

                    if (!copie) {
                        statut = false;
                    }
                }
            }

        }//fin de for

        if (!statut) {
            log.severe("#######ERR01 dans la copie");
        }
        return statut;
    }
    
    /**
     * Uploads the files directly inside a local directory, optionally filtered by extension, to a
     * remote directory. It returns false when the path is missing, is not a directory, or any
     * upload fails, and it counts the successful uploads for the final log.
     */
    public boolean copierContenuRepertoireDepuisLocalVersDistant(String dossierLocaldepuis, String dossierDistantvers, String filtreExtension) throws ExceptionTechnique {
        boolean statut = true;
        
        int cptSucces=0;
        
        log.info("Copie depuis repertoire local : "+dossierLocaldepuis+" vers "+dossierDistantvers);
        
        File repertoire=new File(dossierLocaldepuis);
        if (!repertoire.exists()){
            statut = false;
            log.severe("######ERR001 Le repertoire suivant n'existe pas: "+new File(dossierLocaldepuis).getAbsolutePath());
        }else{
            if (!repertoire.isDirectory()){
                statut = false;
                log.severe("######ERR001 Le chemin suivant n'est pas un repertoire: "+new File(dossierLocaldepuis).getAbsolutePath());
                
            }
        }
       
        if (statut){
            // listFiles returns only the top level, and the isFile test below skips
            // subdirectories, so the copy is not recursive.
            for (File fichier : repertoire.listFiles()) {//Pour tous les fichiers
                String cheminComplet = fichier.getAbsolutePath();
                String nomFichier = fichier.getName();
                
                System.out.println(nomFichier);
                
                if (fichier.isFile() && fichier.exists()) {//si c'est un fichier
                    
                    if (filtreExtension == null || (filtreExtension.length()==0) || fichier.getName().endsWith(filtreExtension) ) {
                    
                    
                        // The remote path is dossierDistantvers + name with no separator, so the
                        // remote directory must be given with a trailing "/".
                        boolean copie = copierFichierDepuisLocalVersDistant(cheminComplet, dossierDistantvers + nomFichier);

                        if (!copie) {
                            statut = false;
                        }else{
                            // Counts only successful uploads, so after a failure cptSucces can be
                            // lower than the number of files that matched the filter.
                            cptSucces++;
                        }
                        
                    }
                    
                    
                }
            }
        }
        

        if (!statut) {
            log.severe("#######ERR03 dans la copie");
        }else{
            log.info(
    "\n\t--Transfert de "+cptSucces+" fichiers"+
    "\n\t\tdepuis:"+"\n\t\t"+new File(dossierLocaldepuis).getParentFile()+
    "\n\t\tvers:"+"\n\t\t"+dossierDistantvers);
        }

        return statut;
    }
    
    

}
