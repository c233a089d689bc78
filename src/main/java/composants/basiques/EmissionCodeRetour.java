/*
 * Command-line tool that ends the JVM with an exit status given as the mandatory argument
 * code-retour. main declares that single argument to GestionArguments, validates the command line,
 * parses the value as an int and hands it to generer, which calls System.exit; the Mesurable
 * parent supplies start and end timestamps. Any parsing or validation failure is logged and the
 * process exits with 99 instead.
 */
package composants.basiques;

import java.util.logging.Logger;

/**
 * <b>Emission d'un code retour pour fin de test - EmissionCodeRetour</b>
 * <ul>
 * <li> Arguments obligatoires :
 * <ul>
 *  <li>code-retour : Code retour à emettre : Exemple  0, 1, 8, 12
 * </ul>
 * </li>
 * </ul>
 *
 */
public class EmissionCodeRetour extends Mesurable {



	/**
	 *
	 * @param args
	 * 			code-retour[obligatoire] : Exemples  0, 1, 8, 12
	 */
	public static void main(String[] args) {
		Logger logger = Logger.getLogger(EmissionCodeRetour.class+".main");

		String codeRetour_String="";
		int codeRetour_int=0;
		int exitStatus =0;
		int etape=1;
		
		GestionArguments ga = new GestionArguments(EmissionCodeRetour.class,"Emission d'un code retour pour fin de test");
		
		// ===================  Controle des arguments obligatoires  =========================	
		String nomsArgsObligatoiresBruts[] = {"code-retour#Code retour à emettre"};
		ga.setNomsArgsObligatoires(nomsArgsObligatoiresBruts);
		// setArgs must run before getCommandeAnalysee, which reads the maps and lists it builds; a
		// false result here already marks the run as failed even if no exception follows.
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

		
		
		// *************** Traitements *********************
		if (argsTousValides) {
			try {
				codeRetour_String = ga.getValeurDuParametre("code-retour");
				// A value such as "abc" or "2.5" throws NumberFormatException and leads to exit
				// status 99; negative values parse normally.
				codeRetour_int = Integer.parseInt(codeRetour_String);
				EmissionCodeRetour emetteur = new EmissionCodeRetour();
				emetteur.setTopDepart();
				logger.info("Emission du code retour: "+codeRetour_String);
				emetteur.generer(codeRetour_int);
				
				Thread.sleep(1);
				emetteur.setTopArrivee();
				logger.info(emetteur.getTempsDeTraitement());
			} catch (NumberFormatException nfe) {
				argsTousValides = false;
				logger.severe("#ERR01: Argument incorrect: code-retour soit être un entier et la valeur passée est: "+codeRetour_String+"\n"+nfe.getMessage());
			} catch (InterruptedException e) {
				argsTousValides = false;
				logger.severe("#ERR02\n"+e.getMessage());
			} catch (ExceptionTechnique et) {
				logger.severe("#ERR03: Exception technique "+et.getMessage());
				argsTousValides = false;
			}
		}
		

		String separateurFin = "\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n";
		String separateurErreur = "\n################################################################\n";
		if (!argsTousValides) {
			// 99 is the failure status whatever went wrong: bad syntax, unknown or missing
			// arguments, or a non-integer code.
			exitStatus =99;
			logger.severe(""+separateurErreur+""
					+ "## Traitement en echec : exit="+exitStatus
					+ ""+separateurErreur);
		} else {
			logger.info(""+separateurFin
					+ ":: Generation du code retour: "+codeRetour_String+""+separateurFin+"\n"
							+ ":: Traitement en succès"+separateurFin);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reached only when parsing succeeded, so codeRetour_int holds the requested value,
			// e.g. 2 for code-retour=2.
			exitStatus = codeRetour_int;
		}
		// *************** Fin de traitement *******************
		
		System.exit(exitStatus);

	}



	/**
	 * Ends the JVM at once with cr as its exit status, so this call does not return.
	 */
	void generer(int cr) {
		System.exit(cr);
		
	}


	

}
