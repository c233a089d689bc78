package composants.generiques;

import composants.basiques.ExceptionTechnique;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compte de connexion a une base de donnees
 */
public class CompteBdd {
  // driver:loginBase/passBase@adresseBase:portBase:instanceBase <- chaine de connexion
  private String url = "";
  
  // login pour se connecter a la base
  private String login = "";
  
  // mot de passe associe
  private String pass = "";

  // l'adresse de la base de donnees
    private String adresse = "";

  // le driver JDBC
  // jdbc:oracle:thin pour connecter une base Oracle
    private String driver = "";

  // port reseau pour l'acces a la base
    private String port = "";

  // le SID (System Identifier) d'Oracle
    private String instance = "";

  // Classe java du driver JDBC
  private String classeDuDriver;
  
  private Connection connexion;

    private Logger log = Logger.getLogger(getClass().getName());

  // ###########################################################################
  //  Getters
  // ###########################################################################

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

  public String getInstance() {
    return instance;
  }

  public String getDriver() {
    return driver;
  }

  public String getClasseDuDriver() {
    return classeDuDriver;
  }

  /**
   *
   * @return l'url de connexion a la base de donnees
     */
  public String getUrl() {
    return url;
  }

  /**
   *
   * @return l'url de connexion a la base de donnees masquee (mot de passe masque)
   */
  public String getUrlMasquee() {
    return driver + ":" + getLogin() + "/*****@" + getAdresse()+ ":" + getPort() + ":" + getInstance();
  }

  /**
   *
   * @return la partie login/password@adresse:port:instance de l'url de connexion a la base de donnees
   */
    String getUrlSansDriver() {
      // Carries the password as is.
      return getLogin() + "/" + getPass() + "@"+ getAdresse()+ ":" + getPort() + ":" + getInstance();
  }

  /**
   *
   * @return la partie login/*****@adresse:port:instance de l'url de connexion a la base de donnees (mot de passe masque)
   */
    String getUrlMasqueeSansDriver() {
      return getLogin() + "/*****@" + getAdresse()+ ":" + getPort() + ":" + getInstance();
  }

  // ###########################################################################
  //  Constructeur et init
  // ###########################################################################

  /**
   * Constructeur a partir de la chaine de connexion JDBC a la base de donnees
   * @param chaineConnexion chaine de connexion JDBC a la base de donnees
     * @throws ExceptionTechnique exception technique liee au traitement
     */
  public CompteBdd(String chaineConnexion) throws ExceptionTechnique {
    boolean succes = true;
      log.info("CompteBdd");

    // Only these two prefixes are recognised. Any other string leaves every field empty and
    // classeDuDriver null, without an exception. A null string throws NullPointerException here.
    if (chaineConnexion.startsWith("jdbc:oracle:thin:")) {
      genererCompteOracle(chaineConnexion);
    }
    else if (chaineConnexion.startsWith("jdbc:hsqldb:")) {
      genererCompteHsqldb(chaineConnexion);
    }

  
    if (succes == true) {
        log.info("** Recuperation des information dans CompteBdd Ok");
	} else {
        log.severe("#######ERR Recuperation des information dans CompteBdd Ok");
		
	}

  }

  /**
   * Genere les elements d'un 'compte de connexion' a une base Oracle a partir d'une chaine
   * Syntaxe de la chaine de connexion:
   * driver:loginBase/passBase@adresseBase:portBase:instanceBase <- chaine de connexion
   * @param chaineDeConnexion Url de connexion a la base de donnees
   * @return vrai=oui, faux=erreur
     */
    public boolean genererCompteOracle(String chaineDeConnexion) throws ExceptionTechnique {
    boolean succes = true;

    url = chaineDeConnexion;
    // Greedy groups. "jdbc:oracle:thin:hr/pw@hote:1526:sid" gives "jdbc", "oracle", "thin", "hr",
    // "pw", "hote", "1526", "sid". The last "@" ends the password, so a password holding "@" still
    // parses.
    Pattern regexp = Pattern.compile("(.*):(.*):(.*):(.*)/(.*)@(.*):(.*):(.*)");
    Matcher matcher = regexp.matcher(url);
    if (!matcher.matches()) {
      succes = false;
      log.info("Chaine de connexion incorrecte: " + url);
        throw new ExceptionTechnique("######ERR: Chaine de connexion incorrecte: " + getUrl());
    }
    driver = matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3);
    login = matcher.group(4);
    pass = matcher.group(5);
    adresse = matcher.group(6);
    port = matcher.group(7);
    instance = matcher.group(8);

    // Driver JDBC
     if (driver.equals("jdbc:oracle:thin")) {
       classeDuDriver = "oracle.jdbc.driver.OracleDriver";
     } else if (driver.equals("")) {
       classeDuDriver = "oracle.jdbc.driver.OracleDriver";
     } else {
        succes = false;
        throw new ExceptionTechnique("Driver non trouvé pour la chaine de connexion " + getUrl());
      }

      // Reached only after a successful parse; every failure throws instead.
      return succes;
    }

    /**
   * Genere les elements d'un 'compte de connexion' a une base HSQLDB a partir d'une chaine
   * Syntaxe de la chaine de connexion:
   * driver:loginBase/passBase:file:cheminBase <- chaine de connexion
   * @param chaineDeConnexion Url de connexion a la base de donnees
   * @return vrai=oui, faux=erreur
     */    
 public boolean genererCompteHsqldb(String chaineDeConnexion) throws ExceptionTechnique {
    boolean succes = true;

    url = chaineDeConnexion;
    // "jdbc:hsqldb:sa/:file:bdd/base" gives driver "jdbc:hsqldb", login "sa", an empty password
    // and adresse "bdd/base". The path may contain ":" and "/".
    Pattern regexp = Pattern.compile("(.*):(.*):(.*)/(.*):file:(.*)");
    Matcher matcher = regexp.matcher(url);
    if (!matcher.matches()) {
      succes = false;
      log.info("Chaine de connexion incorrecte: " + url);
        throw new ExceptionTechnique("######ERR: Chaine de connexion incorrecte: " + getUrl());
    }
    driver = matcher.group(1) + ":" + matcher.group(2);
    login = matcher.group(3);
    pass = matcher.group(4);
    adresse = matcher.group(5);
    // Fixed values, so the masked URL and the sqlplus line keep their usual shape for an HSQLDB
    // account.
    port = "";
    instance = "base";

    // Driver JDBC
     if (driver.equals("jdbc:hsqldb")) {
       classeDuDriver = "org.hsqldb.jdbcDriver";
     } else if (driver.equals("")) {
       classeDuDriver = "org.hsqldb.jdbcDriver";
     } else {
        succes = false;
        throw new ExceptionTechnique("Driver non trouvé pour la chaine de connexion " + getUrl());
      }

      return succes;
    }
  
    /**
   * Verification de la connexion a la base de donnees
   * @return vrai=oui, faux=erreur
     * @throws ExceptionTechnique exception technique liee au traitement
     */
  public boolean verifier() throws ExceptionTechnique {
    boolean succes = true;

      // This local logger, named after the login, hides the class field within this method.
      Logger log = Logger.getLogger("Connexion sur schema " + getLogin());
    log.info("--Execution connexion");

    try {
      // ClassNotFoundException means the driver jar is absent. A null classeDuDriver (unrecognised
      // prefix) fails here and is handled by the generic catch.
      Class.forName(classeDuDriver);
      // Each call opens a new connection and replaces the one returned by getConnexion, after
      // closing it.
      if (connexion != null) connexion.close();
      connexion = DriverManager.getConnection(getUrl());
        log.info("Ouverture " + getUrlMasquee() +" OK!");

    } catch (SQLException e) {
    	
    	String message = "######ERR1";
    	// Errors show only the masked URL, so the password stays out of the logs.
    	message += ": classe du driver: " + classeDuDriver +", chaine de connexion: " + getUrlMasquee();
        log.severe(message + " : " +e.getMessage() );
        succes = false;
    } catch (ClassNotFoundException e) {
    	
    	String message = "######ERR2";
    	message += ": classe du driver: " + classeDuDriver +", chaine de connexion: " + getUrlMasquee();
        log.severe(message + " : " +e.getMessage() );
        succes = false;
    } catch (Exception e) {
    	
    	String message = "######ERR3";
    	message += ": classe du driver: " + classeDuDriver +", chaine de connexion: " + getUrlMasquee();
        log.severe(message + " : " +e.getMessage() );
        succes = false;
    }

    return succes;
  }


  @Override
  public String toString() {
    String message = "";
    message += "Login=" + this.getLogin();
    // Unlike getUrlMasquee, this text carries the password as is; the test mains print it.
    message += ",Pass=" + this.getPass();
    message += ",Adresse=" + this.getAdresse();
    message += ",Instance=" + this.getInstance();
    message += ",Driver=" + this.getDriver();
    message += ",ClasseDuDriver=" + this.getClasseDuDriver();
    message += ",Port=" + port;
    return message;
  }



    public Connection getConnexion() {

    // Stays null until verifier has succeeded once.
    if (connexion!=null) {
        return connexion;
    }else {
        log.severe("Connexion non établie");
    }
        return null;
    }

    public boolean executerSql(String sql) {
        boolean succes=true;
        String traceSql = "";
        // Precondition: verifier must have succeeded, otherwise getConnexion returns null.
        try (Statement req = this.getConnexion().createStatement()) {
            traceSql += sql + "\n";
            // execution de la requete
            ResultSet res = req.executeQuery(traceSql);
            res.close();

        } catch (SQLException e) {
            succes = false;
            System.err.println("<< Requete: " + traceSql);
            e.printStackTrace();
        }

        return succes;
    }

    /**
     * Genere l'instruction sqlplus pour la connexion
     * @return ligne de commande sqlplus de connexion a la base
     */
    public String genererSqlplus() {
        String instruction = "";
        // Inline connect descriptor built from the parsed fields, e.g. "sqlplus
        // hr/pw@(description=(address_list=(address=(protocol=TCP)(host=hote)(port=1526)))(connect_data=(SID=sid)))".
        // For an HSQLDB account the port is empty.
        instruction = "sqlplus " + this.getLogin() + "/" +this.getPass() + "@" 
            + "(description="
            +"(address_list=(address=(protocol="+"TCP"+")(host=" + getAdresse() + ")(port=" + getPort() +")))"
            +"(connect_data=(SID="+getInstance()+")"
            +"))";
        return instruction;
    }

public static void main2(String[] args) {
    try {
        CompteBdd compte = new CompteBdd("jdbc:hsqldb:sa/:file:D:/users/paul.durand/Desktop/WorkDesktop/HsqlDb_Project/bdd/hsqldb/base");
        System.out.println(compte.toString());
        compte.verifier();
    } catch (ExceptionTechnique me){
        System.out.println(me.getDebug());
    }
}

  // ###########################################################################
  //  main  utilise pour tester le build compte
  // ###########################################################################

  public static void main1(String[] args) {
    try {
      CompteBdd compte = new CompteBdd("jdbc:oracle:thin:hr/MOT_DE_PASSE@203.0.113.225:1526:hrrec2");
      System.out.println(compte.toString());
      compte.verifier();
    } catch (ExceptionTechnique me){
      System.out.println(me.getDebug());
    }
  }  

  /**
   * Checks several accounts in turn. An unreachable base, or a malformed string (which stops the
   * loop), makes the process exit with 99.
   */
  public static void main4(String[] args) {

      Logger log = Logger.getLogger("Main CompteFtp");
      boolean succes = true;

      int unite=1;

      String fileIds = null;

      // ##########################################################
      try {
        String bases[] = new String[] {
                "jdbc:oracle:thin:S_SALSA/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_MAAP/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_REHUCIT/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_SUIVI/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_MEIE/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_REFERENTIEL/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
                "jdbc:oracle:thin:S_RETOURS_TG/MOT_DE_PASSE@203.0.113.205:1631:int2_bac",
        };

        for (int index=0 ; index < bases.length; index++) {
          CompteBdd cbdd  =new CompteBdd(bases[index]);
          if (!cbdd.verifier()) {
            succes = false;
            log .severe("######ERR01 La base de données n'est pas accessible : " + bases[index]);
          }else {
            log .info("== La base de données est OK : " + bases[index]);
          }
        }
      } catch (ExceptionTechnique me) {
        succes = false;
        log.severe(me.getDebug());
      }

      if (succes == true) {
        System.out.println("== Fin de traitement en succes - exit=0");
        System.exit(0);
      } else {
        System.err.println("** Fin de traitement en echec - exit=1");

        System.exit(99);
      }


  } // Fin main

  /**
   * Lists the tables of the connected schema through the Oracle USER_TABLES view. Each call opens
   * a new connection through verifier. Any failure is only logged and yields the names read so
   * far, possibly none.
   */
  public String[] getNomsTables() {
     
    PreparedStatement state = null;
    ResultSet result = null;
    boolean succes = true;

    List<String> tables= new ArrayList<String>();

    try {

      // Noms des tables du schema connecte
      String select = "SELECT TABLE_NAME FROM USER_TABLES";
      if (verifier()) {
        state = this.connexion.prepareStatement(select);
        result = state.executeQuery();
        String table;
        while (result.next()) {
          table = result.getString(1);
          log.info(table + " trouvée");
          tables.add(table);
        }
        result.close();
        state.close();
      }
    } catch (Exception e) {
      log.severe(e.getMessage());
      succes = false;
    } finally {
      try { if (state != null) state.close(); } catch (SQLException e) { log.severe(e.getMessage()); }
    }
    return tables.toArray(new String[tables.size()]);

  }

  /**
   * Only parses the account string and opens the connection; the result of verifier is not used.
   */
  public static void main(String[] args) throws ExceptionTechnique, SQLException {

    Logger log = Logger.getLogger("Main CompteFtp");
      boolean succes = true;

      int unite=1;

      String bases = null;
      bases = "jdbc:oracle:thin:S_REHUCIT/MOT_DE_PASSE@203.0.113.205:1631:int2_bac";
      if (args.length > 0) bases = args[0];

      String requete = "";
          requete = "SELECT LTRIM(ZY00_MATCLE) MATRICULE FROM ZY_AGENTS WHERE LTRIM(ZYFF_SSNUM13) = '1000000000000'";

      CompteBdd cbdd  =new CompteBdd(bases);
            cbdd.verifier();
  }




}
