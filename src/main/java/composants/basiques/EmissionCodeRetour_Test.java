/*
 * Runs EmissionCodeRetour.main in the same JVM with code-retour=2, a quick manual check that the
 * process ends with exit status 2.
 */
package composants.basiques;

import java.io.IOException;
import java.util.logging.Logger;

public class EmissionCodeRetour_Test {

	Logger log = Logger.getLogger(getClass().getSimpleName());

	public static void main(String[] args) throws IOException {
		Logger logger = Logger.getLogger(EmissionCodeRetour_Test.class.getName());
		EmissionCodeRetour.main(new String[]{"code-retour=2"});

		logger.info("***** FIN !!! *****");	
	}

}
