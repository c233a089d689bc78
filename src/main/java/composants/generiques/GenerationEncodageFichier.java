package composants.generiques;

import composants.basiques.ExceptionTechnique;
import composants.basiques.GestionArguments;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Generation de fichier avec encodage different.
 */
public class GenerationEncodageFichier {

	/**
	 * Journal
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());

	// ****************
	// * METHODES
	// ****************
	//

	/**
	 * Test: detection encodage d'un fichier
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main2(String[] args) throws IOException {

		// Exactly one argument, the file to test, is accepted. Anything else ends the JVM with
		// code 99.
		if (args.length != 1) {
			System.err.println("Usage: java TestDetector FILENAME");
			System.exit(99);
		}
		byte[] buf = new byte[4096];

		String filename = args[0];
		FileInputStream fis = new FileInputStream(filename);

		UniversalDetector detector = new UniversalDetector(null);

		int nread;
		// The loop stops on end of file or as soon as the detector has decided, so large files are
		// usually not read to the end.
		while (((nread = fis.read(buf)) > 0) && !detector.isDone()) {
			detector.handleData(buf, 0, nread);
		}
		// The detector must be told the data has ended before its result is read.
		detector.dataEnd();

		String encoding = detector.getDetectedCharset();
		if (encoding != null) {
			System.out.println("Detected encoding = " + encoding);
		} else {
			System.out.println("No encoding detected.");
		}

		detector.reset();
	}

	/**
	 * Transcodage des fichiers CSV
	 * 
	 * @param chemin
	 *            IN chemin du fichier en entree
	 * @param encodageIn
	 *            IN encodage du fichier en entree
	 * @param cheminRes
	 *            IN chemin du fichier en sortie
	 * @param encodageOut
	 *            IN encodage souhaite en sortie
	 */
	public boolean transcoderFichier(String chemin, String encodageIn,
			String cheminRes, String encodageOut) {
		//
		boolean bValiditeFichier = true;
		// On delegue la realisation effective
		// de construction du fichier en appelant la methode qui suit
		File fichierIn = new File(chemin);
		// These are only wrappers that build File objects. The result is transcoder()'s status
		// unchanged.
		File fichierOut = new File(cheminRes);
		boolean bStatut = transcoder(fichierIn, encodageIn, fichierOut,
				encodageOut);
		return bStatut;
	}

	/**
	 * Transcodage d'un fichier d'un encodage vers un autre
	 * 
	 * @param fichierIn
	 *            IN fichier en entree
	 * @param encodageIn
	 *            IN encodage du fichier en entree
	 * @param fichierOut
	 *            IN fichier en sortie
	 * @param encodageOut
	 *            IN encodage souhaite en sortie
	 * @return boolean
	 */
	public boolean transcoder(File fichierIn, String encodageIn,
			File fichierOut, String encodageOut) {
		// The input and output checks run one after the other, so several errors can be logged
		// together. No file is opened unless all of them pass.
		boolean bValiditeFichier = true;
		//
		if (!fichierIn.exists()) {
			bValiditeFichier = false;
			log.severe("#" + "######ERR1 Le fichier suivant n'existe pas : "
					+ fichierIn.getAbsolutePath());
		} else if (!fichierIn.isFile()) {
			bValiditeFichier = false;
			log.severe("#"
					+ "######ERR2 Le chemin qui suit n'est pas un fichier : "
					+ fichierIn.getAbsolutePath());
		}
		// A directory as output is rejected before anything is opened or created.
		if (fichierOut.isDirectory()) {
			bValiditeFichier = false;
			log.severe("#"
					+ "######ERR3 Le chemin qui suit est un repertoire et donc ne peut devenir un fichier :\n\t"
					+ fichierOut.getAbsolutePath());
		}
		//
		if (bValiditeFichier) {
			//
			BufferedReader buffIn = null;
			BufferedWriter buffOut = null;
			InputStreamReader reader = null;
			OutputStreamWriter writer = null;
			//
			try {
				// On verifie si le repertoire existe ou non:
				// si non, on le cree
				if (fichierOut.getParentFile() != null) {
					// The mkdirs() result is not checked. If the folder cannot be made,
					// FileOutputStream throws and the method returns false.
					fichierOut.getParentFile().mkdirs();
				}
				// fichier
				reader = new InputStreamReader(new FileInputStream(fichierIn),
						encodageIn);
				// Input bytes that are not valid in encodageIn are decoded as the replacement
				// character, not rejected. An unknown encoding name throws
				// UnsupportedEncodingException, which makes the method return false.
				buffIn = new BufferedReader(reader);
				// FileOutputStream truncates an existing output file. Characters the output
				// charset cannot encode are written as '?', for example a euro sign going from
				// UTF-8 to ISO-8859-1.
				writer = new OutputStreamWriter(new FileOutputStream(fichierOut),
						encodageOut);
				buffOut = new BufferedWriter(writer);

				String line;
				// readLine() strips \n, \r and \r\n, and every line is written back with \n. So
				// CRLF input becomes LF output, and a last line without a terminator gains one.
				while ((line = buffIn.readLine()) != null) {
					// on ecrit la ligne avec un bon retour chariot
					buffOut.write(line + "\n");
				}
				// On ferme le tout
				buffOut.close();
				buffIn.close();
			} catch (IOException e) {
				// The error goes to standard error, not to the journal. The method then returns
				// false.
				e.printStackTrace();
				bValiditeFichier = false;
			}
		}
		return bValiditeFichier;
	}

	/**
	 * Constitution d'un fichier Talend
	 * 
	 * Sont eliminees:
	 * <ul>
	 * <li>les lignes blanches
	 * <li>les lignes commmencant par un diese
	 * </ul>
	 * 
	 * @param fichierIn
	 *            IN Fichier en entree
	 * @param encodageIn
	 *            IN encodage en entree
	 * @param fichierOut
	 *            IN fichier Talend a construire
	 * @param encodageOut
	 *            IN encodage en sortie
	 * @param prefixe
	 *            IN prefixe qui va servir a baliser des elements de type context
	 *            Talend: remplacement de la partie du prefixe trouve dans les zones
	 *            de texte a gauche par une zone vide
	 * @return statut de retour: true si reussi, faux sinon
	 * 
	 */
	public boolean talendiser(File fichierIn, String encodageIn,
			File fichierOut, String encodageOut, String prefixe) {
		//
		boolean bValiditeFichier = true;
		/**
		 * Le descripteur du fichier est nul
		 * 
		 */
		if (fichierIn == null) {
			// The null test comes first so that no method is called on a null File.
			bValiditeFichier = false;
			log.severe("#" + "######ERR1 Le descripteur du fichier est nul");
		} else if (fichierIn.isDirectory()) {
			// A missing path is not a directory, so it falls through to the existence test below.
			bValiditeFichier = false;
			log.severe("#" + "######ERR2 " + fichierIn.getAbsolutePath()
					+ " est une repertoire au lieu d'être un fichier");
		} else if (!fichierIn.exists()) {
			bValiditeFichier = false;
			log.severe("#" + "######ERR3 Le fichier "
					+ fichierIn.getAbsolutePath() + " n'existe pas");
		} else {
			//
			BufferedReader buffIn = null;
			BufferedWriter buffOut = null;
			InputStreamReader reader = null;
			OutputStreamWriter writer = null;
			/**
			 * Expression reguliere: nom du parametre a gauche du signe egal,
			 * valeur a droite
			 */
			final String expression = "([a-zA-Z0-9_]*)=(.*)";
			// matches() needs the whole line to fit. Blank lines, lines starting with #, and keys
			// holding spaces, dots or a space before = are dropped. The value may contain further
			// = signs. "=x" matches with an empty key.
			Pattern p = Pattern.compile(expression);
			Matcher m;
			//
			String prefixeEnTrop = "";
			String prefixeDemande = "";
			//
			try {
				// On verifie si le repertoire existe ou non:
				// si non, on le cree
				if (fichierOut.getParentFile() != null) {
					fichierOut.getParentFile().mkdirs();
				}
				// fichier
				reader = new InputStreamReader(new FileInputStream(fichierIn),
						encodageIn);
				buffIn = new BufferedReader(reader);
				writer = new OutputStreamWriter(new FileOutputStream(fichierOut),
						encodageOut);
				buffOut = new BufferedWriter(writer);

				String line;

				while ((line = buffIn.readLine()) != null) {
					// on ecrit la ligne avec un bon retour chariot
					m = p.matcher(line);
					if (m.matches()) {
						String param = m.group(1);
						// Only keys that start with prefixe plus an underscore are rewritten. With
						// prefixe CIR_CAR, "CIR_CAR_HOST=srv" is written as "HOST=srv".
						if (param.startsWith(prefixe + "_")) {
							param = param.substring(prefixe.length() + 1);
						}
						String valeur = m.group(2);
						buffOut.write(param + "=" + valeur + "\n");
					}
				}
				// On ferme le tout
				buffOut.close();
				buffIn.close();
			} catch (IOException e) {
				e.printStackTrace();
				bValiditeFichier = false;
			}
		}
		return bValiditeFichier;
	}

	/**
	 * detection encodage d'un fichier
	 * 
	 * @param chemin
	 *            IN chemin du fichier
	 * @return encodage
	 * @throws IOException
	 */

	public String detecterEncodage(String chemin) throws IOException {
		String encodage = "";
		File fichier = new File(chemin);
		encodage = detecterEncodageFichier(fichier);
		return encodage;
	}

	/**
	 * detection encodage d'un fichier
	 * 
	 * @param fichier
	 *            IN fichier a controler
	 * @return encodage
	 * @throws IOException
	 */
	public String detecterEncodageFichier(File fichier) throws IOException {
		//
		boolean bValiditeFichier = true;
		/**
		 * Le descripteur du fichier est nul
		 * 
		 */
		if (fichier == null) {
			// Each failed check leads to the "KO: problème d'accès au fichier" result, and no file
			// is read.
			bValiditeFichier = false;
			log.severe("#" + "######ERR01 Le descripteur du fichier est nul");
		}
		/**
		 * Le fichier n'existe pas...
		 */
		else if (!fichier.exists()) {
			bValiditeFichier = false;
			log.severe("#" + "######ERR02 Le fichier "
					+ fichier.getAbsolutePath() + " n'existe pas");
			/**
			 * Le fichier est en realite un repertoire...
			 */
		} else if (fichier.isDirectory()) {
			bValiditeFichier = false;
			log.severe("#" + "######ERR03 " + fichier.getAbsolutePath()
					+ " est un repertoire et devrait être un fichier");
		}
		//
		/**
		 * Valeur recherche de l'encodage
		 */
		String encodage = null;
		//
		if (bValiditeFichier) {
			byte[] buf = new byte[4096];

			FileInputStream fis = new FileInputStream(fichier);

			UniversalDetector detector = new UniversalDetector(null);

			int nread;
			// The read runs before isDone() is tested, so once the detector has decided, one more
			// block is read and dropped. Detection can therefore end well before the end of the
			// file.
			while (((nread = fis.read(buf)) > 0) && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			fis.close();
			// dataEnd() must follow the last handleData() so the detector settles its guess.
			// getDetectedCharset() gives null when nothing was recognised.
			detector.dataEnd();

			encodage = detector.getDetectedCharset();
			// This prints to standard output on every call, including "[null]" when nothing is
			// detected.
			System.out.println("... Encodage detecté: [" + encodage + "]");

			detector.reset();
		}
		// This method never returns null. Callers get either a charset name from the detector or a
		// message starting with "KO:", which main tests with startsWith("KO:").
		if (!bValiditeFichier)
			return "KO: problème d'accès au fichier";
		if (encodage != null)
			return encodage;

		return "KO: pas de detection de l'encodage";
	}

	/**
	 * Test: transcodage d'un fichier et detection de l'encodage en
	 * entree et en sortie
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main3(String[] args) throws IOException {
		String encodage = "";
		// Relative paths are resolved against the working directory of the process.
		File fichierIn = new File("data/encodage/in/libre_office_calc_iso.csv");
		File fichierOut = new File("data/encodage/out/libre_office_calc_utf.csv");
//
		GenerationEncodageFichier TEF = new GenerationEncodageFichier();
		TEF.transcoder(fichierIn, "ISO-8859-1", fichierOut, "UTF-8");

		encodage = TEF.detecterEncodageFichier(fichierIn);
		System.out.println("Encodage detecté pour le fichier "
				+ fichierIn.getAbsolutePath() + " : " + encodage);
		encodage = TEF.detecterEncodageFichier(fichierOut);
		System.out.println("Encodage detecté pour le fichier "
				+ fichierOut.getAbsolutePath() + " : " + encodage);

		System.out.println("== Fin de traitement");
	}

	public static void main4(String[] args) throws IOException {
		String encodage = "";
		File fichierIn = new File("talend/circar.conf");
		File fichierOut = new File("talend/talend2.conf");
		String prefixe = "CIR_CAR";
		// On transcode le fichier
		GenerationEncodageFichier GEF = new GenerationEncodageFichier();
		GEF.talendiser(fichierIn, "ISO-8859-1", fichierOut, "UTF-8", prefixe);
		System.out.println("== Fin de traitement");
	}

	/**
	 * Test: detection de l'encodage d'un fichier
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main1(String[] args) throws IOException {
		String encodage = "";
		File fichierIn = new File("data7/idb/in/SIRHIDB-METLGTW-85737.idb");

		//
		GenerationEncodageFichier TEF = new GenerationEncodageFichier();

		//
		System.out.println(TEF.detecterEncodageFichier(fichierIn));
		System.out.println("== Fin de traitement");
	}

	/**
	 * Test: detection de l'encodage de deux fichiers
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main0(String[] args) throws IOException {
		String encodage = "";
		File fichierIn = new File("sql/res/s_cir.lst_info_agt.csv");
		File fichierOut = new File("sql/res/s_cir.ref_message.csv");

		//
		GenerationEncodageFichier TEF = new GenerationEncodageFichier();

		//
		System.out.println(TEF.detecterEncodageFichier(fichierIn));
		System.out.println(TEF.detecterEncodageFichier(fichierOut));

		System.out.println("== Fin de traitement");
	}

	/**
	 * Test: transcodage d'un fichier et detection de l'encodage en
	 * entree et en sortie
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main9(String[] args) throws IOException {
		String encodage = "";
		File fichierIn = new File("data/encodage/in/libre_office_calc_iso.csv");
		File fichierOut = new File("data/encodage/out/libre_office_calc_utf.csv");

		//
		GenerationEncodageFichier TEF = new GenerationEncodageFichier();
		TEF.transcoder(fichierIn, "ISO-8859-1", fichierOut, "UTF-8");

		encodage = TEF.detecterEncodageFichier(fichierIn);
		System.out.println("Encodage detecté pour le fichier "
				+ fichierIn.getAbsolutePath() + " : " + encodage);
		encodage = TEF.detecterEncodageFichier(fichierOut);
		System.out.println("Encodage detecté pour le fichier "
				+ fichierOut.getAbsolutePath() + " : " + encodage);

		System.out.println("== Fin de traitement");
	}

	/**
	 * Programme principal
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		/**
		 * Statut de fin pour le system...
		 */
		Logger log = Logger.getLogger(GestionArguments.class + ".main");
		// The process exit code is 0 on success and 99 on failure.
		int codeRetourKO = 99;
		int codeRetourOK = 0;
		int codeRetour = codeRetourOK;

		boolean bStatut = true;

		GestionArguments ga = new GestionArguments(GenerationEncodageFichier.class);
		ga.setDescription("Conversion d'encodage de fichiers");
		ga.setNomsArgsObligatoires(new String[] { //
				"fichier-entree#Fichier d'entrée",
				"encodage-entree#Encodage du fichier d'entrée, ex: ISO-8859-1",
				"fichier-sortie#Fichier de sortie",
				"encodage-sortie#Encodage du fichier de sortie ex: UTF-8", //
				});
		bStatut = ga.setArgs(args);

		// On affiche les valeurs de la commande...
		// Attention, la commande analysee ne fonctionne que si
		// l'on a realise l'analyse de la ligne avec setArgs
		String compteRendu = "";
		compteRendu += "  Commande lancée: " + ga.getCommandeLancee() + "\n";
		try {
			compteRendu += "Commande analysée: " + ga.getCommandeAnalysee() + "\n";
			log.info(compteRendu);

		} catch (ExceptionTechnique e1) {
			// A command line that cannot be analysed skips the conversion and leads to exit code
			// 99.
			bStatut = false;
			compteRendu = "##  " + compteRendu + "##  Commande analysée: "
					+ e1.getMessage();
			log.severe("\n###### Paramètres de lancement incorrects !!!\n"
					+ compteRendu);
		}

		String sFichierEntree = "";
		String sEncodageEntree = "";
		String sFichierSortie = "";
		String sEncodageSortie = "";
		//
		if (bStatut) {
			boolean bConverti = true;
			//
			GenerationEncodageFichier TEF = new GenerationEncodageFichier();
			//
			try {
				sFichierEntree = ga.getValeurDuParametre("fichier-entree");

			} catch (ExceptionTechnique e) {
				bConverti = false;
				log.severe("#ERR01: paramètre [fichier-entree] non renseigné");
			}
			try {
				sEncodageEntree = ga.getValeurDuParametre("encodage-entree");

			} catch (ExceptionTechnique e) {
				bConverti = false;
				log.severe("#ERR02: paramètre [encodage-entree] non renseigné");
			}
			try {
				sFichierSortie = ga.getValeurDuParametre("fichier-sortie");

			} catch (ExceptionTechnique e) {
				bConverti = false;
				log.severe("#ERR03: paramètre [fichier-sortie] non renseigné");
			}
			try {
				sEncodageSortie = ga.getValeurDuParametre("encodage-sortie");

			} catch (ExceptionTechnique e) {
				bConverti = false;
				log.severe("#ERR02: paramètre [encodage-sortie non renseigné");
			}
			// On commence par detecter l'encodage du fichier en entree
			String encodage = TEF.detecterEncodage(sFichierEntree);
			// The detected value may be a "KO:" message instead of a charset name.
			log.info("-- Encodage detecté: [" + encodage + "]");
			// The comparison is exact and case-sensitive, so "utf-8" against a requested "UTF-8"
			// still warns. It only warns: the conversion below always decodes with the requested
			// encoding, never with the detected one.
			if (!encodage.equals(sEncodageEntree) && !encodage.startsWith("KO:")) {
				log.warning("!! Encodage en entrée detecté: " + encodage
						+ " différent de l'encodage demandé: " + sEncodageEntree);
			}
			// ****************************
			// * Construction du fichier *
			// ****************************
			bStatut = TEF.transcoderFichier(sFichierEntree, sEncodageEntree,
					sFichierSortie, sEncodageSortie);
		}

		// ********************
		// * DERNIER MESSAGE *
		// ********************
		// C'est le dernier affiche, il marque les plus gros problemes...

		// On ecrit le bilan
		File sortie = new File(sFichierSortie);
		String decoraT = "\n::::::::::::::::::::::::::::::::"
				+ "::::::::::::::::::::::::::::::::\n";
		final String decoraTErr = "\n################################"
				+ "################################\n";

		if (!bStatut) {
			codeRetour = codeRetourKO;
			log.severe(decoraTErr + "## Traitement en echec : exit=" + codeRetour
					+ decoraTErr);

		} else {
			log.info(decoraT + ":: Generation du fichier "
					+ sortie.getAbsolutePath() + "\n:: Traitement en succès : exit="
					+ codeRetourOK + decoraT);
			codeRetour = codeRetourOK;
		}
		// System.exit stops the JVM, so nothing runs in a caller after main.
		System.exit(codeRetour);
	}

}
