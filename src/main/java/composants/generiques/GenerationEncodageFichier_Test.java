/*
 * Runs the conversion entry point of GenerationEncodageFichier with four fixed name=value
 * arguments asking for a UTF-8 input file to be rewritten as ISO-8859-1, and that entry point ends
 * the process with exit code 0 on success or 99 on failure.
 */
package composants.generiques;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Lancement de test de la conversion d'encodage de fichiers.
 */
public class GenerationEncodageFichier_Test {

	/**
	 * Journal
	 */
	Logger log = Logger.getLogger(this.getClass().getSimpleName());

	/**
	 * lancement des traitements
	 */
	public static void main(String[] args) throws IOException {

		// Journal
		Logger log = Logger.getLogger(GenerationEncodageFichier_Test.class.getName());
		//
		GenerationEncodageFichier.main(new String[] { //
				"fichier-entree=data/SIRHIDR-METLGTW-95816.idr", //
				"encodage-entree=UTF-8", //
				"fichier-sortie=data/encodage/FichierSortie_ISO-8859-1.csv", //
				"encodage-sortie=ISO-8859-1" });

		log.info("***** FIN !!! *****");
	}

}
