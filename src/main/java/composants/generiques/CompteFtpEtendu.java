/*
 * Parses a connection string of the form login/password@host:port/folder into its parts, then
 * opens and logs in one commons-net FTP session in the constructor and keeps it in a field that
 * every transfer method shares. Uploads (one file or a filtered local folder), downloads (a flat
 * remote folder, one file or a recursive tree) and deletions work in folders entered through one
 * private helper that throws when the folder cannot be entered. The upload methods and
 * getDepuisFtpVersLocal reopen a closed session, while downloadSingleFile, downloadDirectory and
 * supprimerFichiersDuRepertoire use it as it is. Most methods log or print failures and return
 * false; the constructor and downloadDirectory throw instead.
 */
package composants.generiques;

import composants.basiques.ExceptionTechnique;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Compte FTP decrit par une chaine de connexion login/pass@adresse:port/dossier.
 */
public class CompteFtpEtendu {
    static String separateurFin = "\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n";
    static String separateurErreur = "\n################################################################\n";
    /**
     * Keeps the full string, password included, so that getDepuisFtpVersLocal can rebuild a
     * session from it; getUrlMasquee and toString give forms without the password for logs.
     */
    private String url = "";
    private String login = "";
    private String pass = "";
    private String adresse = "";
    private String port = "";
    private String dossier = "";
    private Logger log = Logger.getLogger(this.getClass().getName());

    // -------------------- CHAMPS OBJETS APIs Java -----------------------------------
    private org.apache.commons.net.ftp.FTPClient sessionFtp;

    // ------------------------ METHODES PUBLIQUES ACCESSEURS -----------------------------------------

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getPort() {
        return port;
    }

    public String getDossier() {
        return dossier;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlMasquee() {
        return getLogin() + "/*****@" + getAdresse() + ":" + getPort() + "/" + getDossier();
    }

    // ------------------------ METHODES PUBLIQUES DE TRANSFORMATIONS ----------------------------------------

    public CompteFtpEtendu(String url) throws ExceptionTechnique {
        log.info("CompteFtp");
        this.url = url;
        Pattern formatUrlFTP = Pattern.compile("(.*)/(.*)@(.*):([0-9]*)(/|)(.*)");
        Matcher infos = formatUrlFTP.matcher(url);
        if (infos.matches()) {
            this.login = infos.group(1);
            this.pass = infos.group(2);
            this.adresse = infos.group(3);
            this.port = infos.group(4);
            // The pattern has six groups, the fifth being the optional slash, so the folder is
            // taken from the sixth.
            if (infos.groupCount() > 5) this.dossier = infos.group(6);
        } else {
            log.severe("Chaine de connexion incorrecte: " + url);
            throw new ExceptionTechnique("######ERR01: Chaine de connexion incorrecte: " + url);
        }
        sessionFtp = new org.apache.commons.net.ftp.FTPClient();
        // The port is kept as text in the field and converted only here, just before connecting.
        int portNum = Integer.parseInt(this.getPort());
        // Connexion au serveur
        try {
            sessionFtp.connect(this.getAdresse(), portNum);
            // A refused login closes the socket before throwing, and the message uses the masked
            // form of the string.
            if (!sessionFtp.login(this.getLogin(), this.getPass())) {
                sessionFtp.disconnect();
                throw new ExceptionTechnique("######ERR04: Authentification refusée: " + getUrlMasquee());
            }
            // proprietes oblibatoires
            sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
            // These settings follow the login and apply to later transfers: binary type sends
            // bytes without line-ending conversion, and passive mode makes the client open each
            // data connection to the server.
            sessionFtp.setFileTransferMode(org.apache.commons.net.ftp.FTP.BLOCK_TRANSFER_MODE);
            sessionFtp.enterLocalPassiveMode();
        } catch (SocketException e) {
            throw new ExceptionTechnique("######ERR02: Erreur de socket: " + url + "\n" + e.getMessage());
        } catch (IOException e) {
            throw new ExceptionTechnique("######ERR03: Erreur entrée/sortie: " + url + "\n" + e.getMessage());
        }
    }

    /**
     * Replaces the session field with a new client using the parsed fields; the result is the
     * login answer, and socket or I/O failures are printed and turn it to false. The transfer
     * settings are applied even after a refused login.
     */
    public boolean reconnecter() {
        boolean reco = true;
        try {
            sessionFtp = new org.apache.commons.net.ftp.FTPClient();
            int portNum = Integer.parseInt(this.getPort());
            sessionFtp.connect(this.getAdresse(), portNum);
            reco = sessionFtp.login(this.getLogin(), this.getPass());
            sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
            sessionFtp.setFileTransferMode(org.apache.commons.net.ftp.FTP.BLOCK_TRANSFER_MODE);
            sessionFtp.enterLocalPassiveMode();

        } catch (SocketException e) {
            reco = false;
            e.printStackTrace();
        } catch (IOException e) {
            reco = false;
            e.printStackTrace();
        }

        return reco;
    }

    /**
     * Returns true only when connecting and logging in succeed; the test session is disconnected
     * afterwards and the shared session is not touched.
     */
    public boolean verifier() {
        boolean verif = true;
        // Session de test locale: la session du compte reste en place.
        org.apache.commons.net.ftp.FTPClient sessionFtp = new org.apache.commons.net.ftp.FTPClient();
        try {
            int portNum = Integer.parseInt(this.getPort());
            // Connexion au serveur
            sessionFtp.connect(this.getAdresse(), portNum);
            verif = sessionFtp.login(this.getLogin(), this.getPass());
            // proprietes oblibatoires
            sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
            sessionFtp.setFileTransferMode(org.apache.commons.net.ftp.FTP.BLOCK_TRANSFER_MODE);
            sessionFtp.enterLocalPassiveMode();
            sessionFtp.disconnect();

        } catch (SocketException e) {
            verif = false;
            e.printStackTrace();
        } catch (IOException e) {
            verif = false;
            e.printStackTrace();
        }

        return verif;
    }

    @Override
    public String toString() {
        // Same masking rule as getUrlMasquee, but with labelled fields.
        String res = "";
        res += "Login=" + this.getLogin();
        res += ",Pass=*****";
        res += ",Serveur=" + this.getAdresse();
        res += ",Port=" + this.getPort();
        res += ",CheminFtp=" + this.getDossier();
        return res;
    }

    /**
     * deposer un fichier passe en parametre avec le filename, sans filtrage
     */

    public boolean envoyerFichierVersFtp(File fLocal) {
        boolean res = true;
        log.info("FTP PUT" + "\n\t\tdepuis le fichier local: " + fLocal.getAbsolutePath() + "\n\t\tvers FTP: " + this.getUrlMasquee());
        try {
            // Reopens the session with the stored settings when it has been closed, for instance
            // by getDepuisFtpVersLocal.
            if (!sessionFtp.isConnected()) this.reconnecter();
            // Enters the folder from the connection string; an unreachable folder throws, which
            // the catch below turns into false.
            changerDeRepertoire(this.getDossier());
            FileInputStream fis = null;
            fis = new FileInputStream(fLocal);
            // The remote file takes the local file's name in the folder from the connection
            // string; a refused transfer returns false.
            try {
                res = sessionFtp.storeFile(fLocal.getName(), fis);
            } finally {
                // Closing in finally releases the local file even when storeFile throws.
                fis.close();
            }
        } catch (Exception e) {
            res = false;
            log.severe("######ERR01 " + e.getMessage());
        }
        return res;
    }

    /**
     * transfere tout le contenu d'un repertoire accessible sur le disque local vers un repertoire FTP
     */
    public boolean putDepuisRepertoireLocalVersFtp(File fichierLocalSource, String dossierDestFtp, String filtre) {
        boolean res = true;
        FileInputStream fis = null;
        log.info("FTP PUT" + "\n\t\tdepuis repertoire local: " + fichierLocalSource.getAbsolutePath() + "\n\t\tvers repertoire FTP: " + dossierDestFtp);
        try {
            if (!sessionFtp.isConnected()) this.reconnecter();
            changerDeRepertoire(dossierDestFtp);
            int nbFichiers = 0;
            String pathSrc = fichierLocalSource.getAbsolutePath();
            if (fichierLocalSource.exists() && fichierLocalSource.isDirectory()) {
                File[] fichiers = fichierLocalSource.listFiles();
                log.info("Nb estimé de fichiers à transferer : " + fichiers.length);
                // parcours complet du repertoire
                for (int i = 0; i < fichiers.length; i++) {
                    String fileName = fichiers[i].getName();
                    // The filter is a case-sensitive suffix: ".csv" keeps "a.csv" but not "a.CSV";
                    // a null or empty filter keeps every entry.
                    if ((filtre == null) || (filtre.length() == 0) || (fileName.endsWith(filtre))) {
                        log.info("Depot sur FTP" + "\n\t\tdepuis: " + pathSrc + "/" + fileName + "\n\t\t  vers: " + dossierDestFtp);
                        fis = new FileInputStream(pathSrc + "/" + fileName);
                        try {
                            // A refused file is turned into an exception so that the loop stops
                            // there; files already sent stay on the server and the method returns
                            // false.
                            if (!sessionFtp.storeFile(fileName, fis)) throw new IOException("Depot refusé: " + fileName);
                        } finally {
                            fis.close();
                        }
                        nbFichiers++;
                    }
                }
                // fis non nul indique qu'au moins un fichier a ete depose
                if (fis != null) {
                    fis.close();
                    log.info("-- Transfert OK d'un nombre effectif de fichiers de " + nbFichiers + " apres application du filtre [" + filtre + "]");
                } else {
                    // Reached when no entry passed the filter: a folder holding only "a.txt" with
                    // filter ".csv" returns false even though the folder exists.
                    log.info("#######ERR Transfert, " + nbFichiers + " fichiers transférés");
                    res = false;
                }
            } else {
                log.severe("Le repertoire local " + pathSrc + " n'existe pas");
                res = false;
            }
        } catch (Exception e) {
            res = false;
            log.severe("######ERR01 " + e.getMessage());
        }
        return res;
    }

    public boolean getDepuisFtpVersLocal(String dossierSrcFtp, File fichierLocalDest) {
        boolean res = true;
        OutputStream out = null;
        // Updated before each step so that the error log names the step that failed.
        String etapeErreur = "";
        log.info("FTP GET" + "\n\t\tdepuis repertoire FTP: " + dossierSrcFtp + "\n\t\tvers repertoire local: " + fichierLocalDest.getAbsolutePath());
        String fileName = null;
        String pathSrc = fichierLocalDest.getAbsolutePath();
        try {
            // verif sessionFTP
            if (res) {
                etapeErreur = "test de connexion";
                if (!sessionFtp.isConnected()) {
                    // Reconnects by parsing the stored string again and taking the new object's
                    // session; a refused login there raises ExceptionTechnique, caught below as
                    // ERR04.
                    sessionFtp = new CompteFtpEtendu(this.getUrl()).sessionFtp;
                    if (sessionFtp.isConnected()) {
                        res = true;
                        etapeErreur = "reprise de connexion";
                        log.warning("** Reprise de connexion FTP");
                        etapeErreur = "passage en binaire";
                        sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
                        etapeErreur = "passage en mode passif";
                        sessionFtp.enterLocalPassiveMode();
                        // Any reply code other than a positive completion after the settings
                        // closes the new session and skips the download.
                        if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(sessionFtp.getReplyCode())) {
                            sessionFtp.disconnect();
                            res = false;
                        }
                    }
                }
            }
            if (res) {
                etapeErreur = "creation du repertoire " + fichierLocalDest.getAbsolutePath();
                // Creates the local destination and any missing parents before files are written
                // into it.
                fichierLocalDest.mkdirs();
                etapeErreur = "changement pour le repertoire FTP " + dossierSrcFtp;
                changerDeRepertoire(dossierSrcFtp);
                String currentDirectory = sessionFtp.printWorkingDirectory();
                etapeErreur = "preparation des fichiers à passer en revue";
                org.apache.commons.net.ftp.FTPFile[] filelist = sessionFtp.listFiles();
                etapeErreur = "traitement du du repertoire";
                if ((filelist != null) && (filelist.length > 0)) {
                    for (org.apache.commons.net.ftp.FTPFile cestFichier : filelist) {
                        // Only regular files are fetched; subfolders of the remote folder are
                        // ignored here, unlike downloadDirectory.
                        if (cestFichier.isFile()) {
                            etapeErreur = "traitement du fichier " + cestFichier.getName();
                            fileName = cestFichier.getName();
                            String fichierLocal = pathSrc + "/" + cestFichier.getName();
                            // Example: with destination "/tmp/in", a remote name "../x" resolves
                            // to "/tmp/x" and is skipped with a warning.
                            if (!estDansRepertoire(fichierLocalDest, new File(fichierLocal))) {
                                log.warning("Fichier FTP ignore, chemin local hors du repertoire " + pathSrc + " : " + fileName);
                                continue;
                            }
                            System.out.println("XXX GET XXX ftp(" + currentDirectory + "): " + fileName + " -> local: " + fichierLocal);
                            // An existing local file with the same name is overwritten.
                            out = new FileOutputStream(fichierLocal);
                            try {
                                if (!sessionFtp.retrieveFile(cestFichier.getName(), out)) throw new IOException("Telechargement refusé");
                            } finally {
                                out.close();
                            }
                        }
                    }
                }
                // The session is closed after every successful run, so downloadSingleFile,
                // downloadDirectory and supprimerFichiersDuRepertoire need reconnecter before they
                // are used again.
                sessionFtp.disconnect();
            }
        } catch (IOException e) {
            res = false;
            log.severe("######ERR03 à l'étape : " + etapeErreur + ", " + e.getMessage());
        } catch (ExceptionTechnique etExcept) {
            res = false;
            log.severe("######ERR04 à l'étape : " + etapeErreur + ", " + etExcept.getMessage());
        }
        return res;
    }


    public boolean downloadSingleFile(String ftpFilePath, String localFilePath) {
        System.out.println("downloadSingleFile:" + ftpFilePath + " -> " + localFilePath);
        boolean success = true;
        OutputStream outputStream = null;

        // creer le repertoire local si besoin
        File fichierLocal = new File(localFilePath);
        // Missing parent folders are created first, so a nested path such as "out/a/b.txt" can be
        // written directly.
        File repertoire = fichierLocal.getParentFile();
        if (!repertoire.exists()) {
            repertoire.mkdirs();
        }

        try {
            // The local file is created or truncated before the download starts, so a failed
            // transfer can leave it empty.
            outputStream = new BufferedOutputStream(
                    new FileOutputStream(fichierLocal));

            sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
            // Binary type is set again before each download; the result is the library's answer,
            // which is false when the server refuses the file.
            success = sessionFtp.retrieveFile(ftpFilePath, outputStream);
        } catch (IOException ex) {
            success = false;
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Creation local des dossiers ftp avec downolad des fichiers associés.
     */
    public void downloadDirectory(String ftpDirPath, String localRootDir) throws IOException {
        // Starts the recursion at the base folder with an empty relative folder.
        downloadDirectory(ftpDirPath, "", localRootDir);
    }

    public void downloadDirectory(String ftpBaseDirPath, String currentDir, String localRootDir)
            throws IOException {
        // Example: base "/pub", relative "" lists "/pub"; a subfolder "sub" recurses with base
        // "/pub" and relative "sub", which lists "/pub/sub", and a file "b" there becomes
        // "/pub/sub/b" remotely and localRootDir + "/pub/sub/b" locally.
        String dirToList = ftpBaseDirPath;
        String fileSeparator = "/";
        if (!currentDir.equals("")) {
            dirToList += "/" + currentDir;
        }

        FTPFile[] subFiles = sessionFtp.listFiles(dirToList);

        if (subFiles != null && subFiles.length > 0) {
            for (FTPFile aFile : subFiles) {
                String currentFileName = aFile.getName();
                if (currentFileName.equals(".") || currentFileName.equals("..")) {
                    // skip parent directory and the directory itself
                    continue;
                }
                // Without a relative folder the middle segment is dropped, so "/pub" and "a.txt"
                // give "/pub/a.txt" instead of "/pub//a.txt".
                String ftpFilePath = ftpBaseDirPath + "/" + currentDir + "/" + currentFileName;
                if (currentDir.equals(""))
                    ftpFilePath = ftpBaseDirPath + "/" + currentFileName;
                // The local path repeats the remote path below localRootDir, so the root is joined
                // as text and should not end with a separator.
                String localFilePath = localRootDir + ftpBaseDirPath + fileSeparator + currentDir + fileSeparator + currentFileName;
                if (currentDir.equals(""))
                    localFilePath = localRootDir + ftpBaseDirPath + fileSeparator + currentFileName;
                // Entries whose local path resolves outside localRootDir plus the base folder, for
                // example a name containing "..", are printed and skipped.
                if (!estDansRepertoire(new File(localRootDir + ftpBaseDirPath), new File(localFilePath))) {
                    System.out.println("SKIPPED the file, local path outside destination: " + ftpFilePath);
                    continue;
                }
                if (aFile.isDirectory()) {
                    // creer un sous dossier
                    File newLocalDir = new File(localFilePath);
                    // The local subfolder is created before recursing; the recursion passes the
                    // listed folder as the new base and the subfolder name as the relative folder,
                    // so every level extends the same local tree.
                    newLocalDir.mkdirs();
                    // downolad tout le contenu
                    downloadDirectory(dirToList, currentFileName, localRootDir);
                } else {
                    // download le fichier
                    boolean success = this.downloadSingleFile(ftpFilePath, localFilePath);
                    // A failed file is only printed; the loop goes on with the other entries and
                    // the method does not throw for it.
                    if (success) System.out.println("DOWNLOADED the file: " + ftpFilePath);
                    else System.out.println("COULD NOT download the file: " + ftpFilePath);
                }
            }
        }
    }

    /**
     * Deletes the regular files directly inside the given remote folder, leaving subfolders; it
     * returns false at the first refusal, and files deleted before that stay deleted.
     */
    public boolean supprimerFichiersDuRepertoire(String dossierSrcFtp) {
        boolean res = true;
        log.info("*** Suppression des fichiers sur repertoire FTP " + dossierSrcFtp);
        try {
            // configuration obligatoire
            sessionFtp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
            if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(sessionFtp.getReplyCode())) {
                sessionFtp.disconnect();
            }
            sessionFtp.enterLocalPassiveMode();
            // changement repertoire
            changerDeRepertoire(dossierSrcFtp);
            // lecture du nom du dossier
            sessionFtp.printWorkingDirectory();
            // Names are listed relative to the folder just entered, so deleteFile is given bare
            // names.
            org.apache.commons.net.ftp.FTPFile[] filelist = sessionFtp.listFiles();
            // suppression
            if ((filelist != null) && (filelist.length > 0)) {
                for (org.apache.commons.net.ftp.FTPFile cestFichier : filelist) {
                    if (cestFichier.isFile()) {
                        if (!sessionFtp.deleteFile(cestFichier.getName())) throw new IOException("Suppression refusée: " + cestFichier.getName());
                        log.info("-- Fichier " + cestFichier.getName() + " supprimé");
                    }
                }
            }
        } catch (IOException e) {
            res = false;
            e.printStackTrace();
        }
        log.info("fin GET");
        return res;
    }

    /**
     * Enters the given FTP folder, or throws when it cannot be entered. An empty folder is not an
     * error: the session stays in its current folder (the login folder after a connection).
     */
    private void changerDeRepertoire(String dossier) throws IOException {
        if (!sessionFtp.changeWorkingDirectory(dossier) && dossier.length() > 0) {
            throw new IOException("Repertoire FTP inaccessible: " + dossier);
        }
    }

    private static boolean estDansRepertoire(File repertoire, File fichier) throws IOException {
        String base = repertoire.getCanonicalPath();
        String chemin = fichier.getCanonicalPath();
        // A trailing separator is added so that "/data/out" does not accept "/data/output/x"; the
        // folder itself does not count as inside.
        return chemin.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Logs out and disconnects only an open session; a missing or already closed session returns
     * true, and an I/O failure returns false with a warning.
     */
    public boolean deconnecter() {
        boolean res = true;
        try {
            if (sessionFtp != null && sessionFtp.isConnected()) {
                sessionFtp.logout();
                sessionFtp.disconnect();
            }
        } catch (IOException e) {
            // me pas grave
            res = false;
            log.warning("Deconnexion en incident" + e.getMessage());
        }
        return res;
    }


}
