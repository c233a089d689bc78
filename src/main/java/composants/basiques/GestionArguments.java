/*
 * Parses command-line arguments of the form name=value against three declared lists of mandatory,
 * accepted and optional names, each entry written "name#description". Callers declare the lists
 * through setNomsArgsObligatoires, setNomsArgsPossibles and setNomsArgsOptionnels, then call
 * setArgs, which fills parametresFournis, parametresValides and the lists of unknown and missing
 * names; getCommandeAnalysee, getValeurDuParametre and getCommandeLancee read that state, so they
 * need setArgs to have run first. getSynopsis renders a usage text from the same lists, and the
 * constructors log a banner built from Version. The main method demonstrates the sequence and
 * exits with 1 on invalid input.
 */
package composants.basiques;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>Gestion des arguments passes en parametre - GestionArguments</b>
 * <p>
 * Gestion des arguments passes en parametre. Syntaxe attendue: var=valeur 
 * <br>Contrôles effectues:
 * <ul>
 * <li>La syntaxe doit etre sous la forme "var=valeur"</li>
 * <li>Les variables attendues doivent etre specifiees via setNomsArgsObligatoires(...)</li>
 * <li>Toutes les variables obligatoires soient etre fournies</li>
 * </ul>
 *
 */
public class GestionArguments {
	Logger log = Logger.getLogger(getClass().getName());
	
	Class classe = null;
	
	/**
	 * Every argument seen by setArgs, keyed by its name; unrecognised names are stored as "?name?"
	 * and malformed arguments as "?arg?" with value "???", so lookups by plain name only find
	 * declared arguments.
	 */
	Hashtable parametresFournis = null;
	Hashtable parametresValides = null;
	/**
	 * Both lists stay null until setArgs creates them, and getCommandeAnalysee reads their sizes,
	 * so setArgs must be called first.
	 */
	ArrayList<String> nomsArgsManquants = null;
	ArrayList<String> nomsArgsInconnus = null;
	
	private String [] nomsArgsPossibles =null;
	private String [] nomsArgsObligatoires =null;
	private String [] nomsArgsOptionnels =null;
	private String description ="";
	private String[] argsFournis;

	/**
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		Logger logger = Logger.getLogger(GestionArguments.class+".main");

		int exitStatus =0;
		int etape=1;
		
		GestionArguments ga = new GestionArguments(GestionArguments.class,"Gestion d'arguments");
		
		// ===================  Controle des arguments obligatoires  =========================	
		
		String nomsArgsObligatoiresBruts[] = {
			"conf-dir#Repertoire de configuration",
			"context#Contexte d'execution",
			"env#Environnement, par ex BAC2",
			"interface#Ex : RTG"
		};
		ga.setNomsArgsObligatoires(nomsArgsObligatoiresBruts);

		String nomsArgsPossiblesBruts[] = {
			"conf-file#Fichier de conf",
			"descript#Description"
		};
		ga.setNomsArgsPossibles(nomsArgsPossiblesBruts);

		String nomsArgsOptionnelsBruts[] = {
			"data-in#Fichier en entrée de type NOT ou IDE",
			"data-out#Fichier de sortie de type RBM"
		};
		ga.setNomsArgsOptionnels(nomsArgsOptionnelsBruts);

		boolean argsTousValides = ga.setArgs(args);
		String argsLances = "";
		argsLances+="  Commande lancée: "+ga.getCommandeLancee()+"\n";
		try {
			argsLances+="Commande analysée: "+ga.getCommandeAnalysee()+"\n";
			logger.info(argsLances);
		} catch (ExceptionTechnique e) {
			argsTousValides = false;
			String argsAnalyses = "##  "+argsLances+"##  Commande analysée: "+e.getMessage();
			logger.severe("\n###### Paramètres de lancement incorrects !!!\n"+argsAnalyses);
		}

		// Invalid input prints the usage text so the caller sees the expected names, then the demo
		// exits with 1.
		if (!argsTousValides) {
			exitStatus =1;
			logger.info("\n"+ga.getSynopsis());
			logger.severe("## Traitement en erreur - exit="+exitStatus);
		} else {
			exitStatus =0;
			logger.info("== Traitement en succes - exit="+exitStatus);
		}
		// *************** Fin de traitement *******************
		
		System.exit(exitStatus);

	}

	
	public void setDescription(String informations) {
		this.description = informations;
		
	}

	public boolean setNomsArgsObligatoires(String nomsArgsObligatoires[]) {
		boolean resultat=true;

		// Keeps the caller's array itself rather than a copy, so later edits to it change what
		// setArgs accepts; the method always returns true.
		this.nomsArgsObligatoires = nomsArgsObligatoires;
		
		return resultat;
	}

	public boolean setNomsArgsPossibles(String nomsArgsPossibles[]) {
		boolean resultat=true;

		this.nomsArgsPossibles = nomsArgsPossibles;
		return resultat;
	}
	
	public boolean setNomsArgsOptionnels(String argsOptionnels[]) {
		boolean resultat=true;

		this.nomsArgsOptionnels = argsOptionnels;

		return resultat;
	}

	public String getSynopsis() {
		String resultat = "";
		final int retourLigne_int = 0;
		String log = resultat+(retourLigne_int>0?"\n":"")+"/////////////////////////////////////////////////////////////////////\n";
		log+="//  NOM:\n";
		log+="//\t"+classe.getSimpleName()+"\n";
		log+="//  SYNOPSIS:\n";
		// Brackets mark the kind of each name: plain name=<name> for mandatory, {name=<name>} for
		// accepted, [name=<name>] for optional; the demo main yields "conf-dir=<conf-dir> ...
		// {conf-file=<conf-file>} ... [data-in=<data-in>]".
		String synopsis="//\tjava -cp "+Version.JAR+".jar "+classe.getName();
		if (nomsArgsObligatoires != null) {
			for (int i = 0, max=nomsArgsObligatoires.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsObligatoires[i]);
				synopsis+=" "+nomVariable+"=<"+nomVariable+">";
			}
		}
		if (nomsArgsPossibles != null) {
			for (int i = 0, max=nomsArgsPossibles.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsPossibles[i]);
				synopsis+=" {"+nomVariable+"=<"+nomVariable+">}";
			}
		}
		if (nomsArgsOptionnels != null) {
			for (int i = 0, max=nomsArgsOptionnels.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsOptionnels[i]);
				synopsis+=" ["+nomVariable+"=<"+nomVariable+">]";
			}
		}

		log+=synopsis+"\n";

		log+="//  DESCRIPTION:\n";
		log+="// \t"+ description+"\n";
		log+="//  OPTIONS:\n";
		if (nomsArgsObligatoires != null) {
			for (int i = 0, max=nomsArgsObligatoires.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsObligatoires[i]);
				// This local shadows the description field, which is printed once above under
				// DESCRIPTION.
				String description = getDescApresDiese(nomsArgsObligatoires[i]);
				log+="//\t"+nomVariable+" : (obligatoire) "+description+"\n";
			}
		}
		if (nomsArgsPossibles != null) {
			for (int i = 0, max=nomsArgsPossibles.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsPossibles[i]);
				String description = getDescApresDiese(nomsArgsPossibles[i]);
				log+="//\t"+nomVariable+" : "+description+"\n";
			}
		}
		if (nomsArgsOptionnels != null) {
			for (int i = 0, max=nomsArgsOptionnels.length; i < max; i++) {
				String nomVariable = getVarAvantDiese(nomsArgsOptionnels[i]);
				String description = getDescApresDiese(nomsArgsOptionnels[i]);
				log+="//\t"+nomVariable+" : (optionnel) "+description+"\n";
			}
		}

		
		log+="/////////////////////////////////////////////////////////////////////\n";
		return log;
	}
	
	public GestionArguments(Class classe) {
		this.classe=classe;
		
		String log = "";

		log+="\n:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::";
		log+="\n::";
		log+="\n::   composant: "+this.classe.getName();
		log+="\n::   version:   "+Version.NUMEROTATION;
		log+="\n::   date:      "+Version.DATE;
		log+="\n::   colis:     "+Version.COLIS;
		log+="\n::   origine:     "+Version.ORIGINE;
		log+="\n:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::";
		this.log.info(log);
	}
	
	
	/**
	 * Stores informations as the description, then logs each of its lines in the banner; unlike
	 * the one-argument constructor, this banner omits ORIGINE.
	 */
	public GestionArguments(Class classe, String informations) {
		this.classe=classe;
		setDescription(informations);
		
		String log = "";

		log+="\n:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::";
		for (String ligne : description.split("\n")) {
			log+=("\n::   "+ligne);
		}
		log+="\n::";
		log+="\n::   composant: "+this.classe.getName();
		log+="\n::   version:   "+Version.NUMEROTATION;
		log+="\n::   date:      "+Version.DATE;
		log+="\n::   colis:     "+Version.COLIS;
		log+="\n:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::";
		this.log.info(log);
	}
	

	
	public boolean setArgs(String[] args) {
		boolean resultat= true;
		final int retourLigne_int=1;
		
		// Both groups are greedy, so the split happens at the last '=': "a=b=c" gives name "a=b"
		// and value "c", and "x=" gives name "x" with an empty value. '.' does not match line
		// terminators, so an argument containing a newline is treated as malformed.
		final String PATT_PARAM="(.*)=(.*)";
		Pattern patternParametre = Pattern.compile(PATT_PARAM);
		String nomVariable ="";
		String valeur ="";

		parametresFournis = new Hashtable();
		parametresValides = new Hashtable();
		nomsArgsInconnus = new ArrayList<String>();
		this.argsFournis = args;
		
		for (int i = 0, max=args.length; i < max; i++) {
			Matcher m = patternParametre.matcher(args[i]);
			if (m.matches()) {
				nomVariable=m.group(1);
				valeur=m.group(2);
				boolean trouve =false;

				if (nomsArgsObligatoires != null) {
					// Names are compared after getVarAvantDiese strips the description, and the
					// first matching list wins in the order mandatory, accepted, optional.
					for (int var =0; var < nomsArgsObligatoires.length && !trouve; var++) {
						if (getVarAvantDiese(nomsArgsObligatoires[var]).equals(nomVariable)) {
							trouve=true;
							parametresValides.put(nomVariable, valeur);
						}
					}
				}
	
				if (nomsArgsPossibles != null && !trouve) {
					for (int var =0; var < nomsArgsPossibles.length && !trouve; var++) {
						if (getVarAvantDiese(nomsArgsPossibles[var]).equals(nomVariable)) {
							trouve=true;
							parametresValides.put(nomVariable, valeur);
						}
					}
				}
	
				if (nomsArgsOptionnels != null && !trouve) {
					for (int var =0; var < nomsArgsOptionnels.length && !trouve; var++) {
						if (getVarAvantDiese(nomsArgsOptionnels[var]).equals(nomVariable)) {
							trouve=true;
							parametresValides.put(nomVariable, valeur);
						}
					}
				}
				
				// A repeated name overwrites the earlier value in both maps, so the last
				// occurrence is the one kept and no error is raised.
				if (!trouve) {
					resultat = false;
					parametresFournis.put("?"+nomVariable+"?", valeur);
					nomsArgsInconnus.add(nomVariable);
				} else {
					parametresFournis.put(nomVariable, valeur);
				}
			} else {
				log.severe("#ERR02: Argument n'ayant pas la forme variable=valeur: ["+args[i]+"] !!!");
				// Wrapped in '?' so the malformed text shows up in getCommandeAnalysee without
				// colliding with a declared name.
				parametresFournis.put("?"+args[i]+"?", "???");
				nomsArgsInconnus.add(args[i]);
				resultat = false;
			}
		}

		// Controle des parametres obligatoires manquants
		nomsArgsManquants = new ArrayList<String>();
		// A mandatory name counts as missing when getValeurDuParametre finds no entry; an empty
		// value such as "env=" is present, so it passes this check.
		if (nomsArgsObligatoires != null) {
			for (int i = 0, max=nomsArgsObligatoires.length; i < max; i++) {
				nomVariable = getVarAvantDiese(nomsArgsObligatoires[i]);
				try {
					getValeurDuParametre(nomVariable);
				} catch (ExceptionTechnique e) {
					nomsArgsManquants.add(nomVariable);
					resultat = false;
				}
			}
		}
		
		return resultat;
	}

	public String getCommandeLancee() {
		// Rebuilds the raw command from argsFournis, which only setArgs assigns.
		String line =  "java -cp target/"+Version.JAR+".jar "+classe.getName();
		for (int i = 0, max=argsFournis.length; i < max; i++) {
			line+=" "+argsFournis[i];
		}

		return line;
	}


	
	public String getCommandeAnalysee() throws ExceptionTechnique {
		boolean tousOk=true;
		String line =  "java -cp target/"+Version.JAR+".jar "+classe.getName();
		String nom="", valeur="";
		// Hashtable enumeration order is unspecified, so the rebuilt command may list arguments in
		// a different order than they were typed.
		Enumeration varNoms = parametresFournis.keys();
		while (varNoms.hasMoreElements()) {
			nom = (String)varNoms.nextElement();
			valeur = parametresFournis.get(nom).toString();
			line+=" "+nom+"="+valeur;
		}
		
		if (nomsArgsManquants.size()>0) {
			tousOk = false;
			line+= "\n############# Parametres manquants: ";
			for (int i = 0; i < nomsArgsManquants.size(); i++) {
				if (i>0) {
					line+= ", ";
				}
				line+= "["+nomsArgsManquants.get(i)+"]";
			}
		}

		if (nomsArgsInconnus.size()>0) {
			tousOk = false;
			line+= "\n### Parametres non reconnus: ";
			for (int i = 0; i < nomsArgsInconnus.size(); i++) {
				if (i>0) {
					line+= ", ";
				}
				line+= "["+nomsArgsInconnus.get(i)+"]";
			}
		}
		
		// On any missing or unknown name the whole text, including those reports, becomes the
		// exception message, which callers log as the analysed command.
		if (!tousOk) {
			throw new ExceptionTechnique(line);
		}
		
		return line;
	}

	
	public String getValeurDuParametre(String nomVariable) throws ExceptionTechnique {
		String resultat = null;
		// Looks in parametresFournis, not parametresValides; unknown names are stored there only
		// under "?name?" keys, so asking for them by plain name still throws.
		resultat =(String) parametresFournis.get(nomVariable);
		if (resultat == null) {		
			throw new ExceptionTechnique("#Tentative d'accès à parametre inexistant: ["+nomVariable+"]");
		}

		return parametresFournis.get(nomVariable).toString();
	}

	public String getVarAvantDiese(String valeur) {
		String resultat;
		// The greedy first group splits at the last '#': "env#Environnement, par ex BAC2" gives
		// "env" and "a#b#c" gives "a#b"; an entry without '#' is returned whole, trimmed.
		Pattern patternParam = Pattern.compile("(.*)#.*");
		Matcher m = patternParam.matcher(valeur);
		if (m.matches()) {
			resultat = m.group(1);
		} else {
			resultat = valeur;
		}
		// Suppression espaces avant/apres
		resultat = resultat.trim();
		return resultat;
	}

	public String getDescApresDiese(String valeur) {
		String resultat;
		// Also splits at the last '#', so "a#b#c" gives "c"; the result is not trimmed, and an
		// entry without '#' yields an empty string.
		Pattern patternParam = Pattern.compile(".*#(.*)");
		Matcher m = patternParam.matcher(valeur);
		if (m.matches()) {
			resultat = m.group(1);
		} else {
			resultat = "";
		}
		return resultat;
	}

}
