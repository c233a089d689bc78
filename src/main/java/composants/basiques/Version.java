/*
 * Holds build identifiers that GestionArguments uses for its banner and command lines; main prints
 * them and exits with 0. The fields are public, static and not final, so code can reassign them at
 * run time.
 */
package composants.basiques;

public final class Version {
	
	public static String NUMEROTATION="01.00.01";
	public static String DATE="2018-02-19_16h49";
	public static String JAR="Mtes_Taches";
	public static String COLIS="Mtes_Taches_01.00.01.zip";
	public static String ORIGINE="D:\\ForgeDeveloper\\ForgeDeveloper-0.4.1\\workspace";

	public static void main(String[] args) {
		System.out.println("VERSION");
		System.out.println("\tNUMEROTATION:  "+Version.NUMEROTATION);
		System.out.println("\tDATE:          "+Version.DATE);
		System.out.println("\tJAR:           target/"+Version.JAR+".jar");
		System.out.println("\tCOLIS:         "+Version.COLIS);
		System.out.println("\tORIGINE:       "+Version.ORIGINE);
		System.exit(0);
	}

}
