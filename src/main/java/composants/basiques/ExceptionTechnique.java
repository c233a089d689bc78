/*
 * Checked exception carrying a free-text diagnostic string and, optionally, the exception that
 * triggered it; getMessage returns that string, which callers log or embed in their error reports.
 */
package composants.basiques;

import java.util.logging.Logger;

/**
 * Exception technique, generalement liee a l'environnement
 * Exemple: Pb de configuration de certains repertoire, ...
 *
 */
public class ExceptionTechnique extends Exception {
	Logger log = Logger.getLogger(getClass().getName());
	
	private String debug; 
	private Exception exceptionInitiale= null;
	
	private static final long serialVersionUID = 1L;

	public ExceptionTechnique(String debug){
		this.debug= debug;
	}

	/**
	 * The wrapped exception is only kept in a field, not passed as cause to Exception, so
	 * getCause() stays null; read it through getExceptionInitiale().
	 */
	public ExceptionTechnique(Exception exceptionInitiale, String debug) {
		this.exceptionInitiale = exceptionInitiale;
		this.debug = debug;
	}

	public String getDebug() {
		return debug;
	}

	@Override
	public String getMessage() {
		return this.debug;
	}

	public Exception getExceptionInitiale() {
		return exceptionInitiale;
	}

}
