/*
 * Runs the command-line converter once with fixed arguments passed as name=value strings,
 * converting a UTF-8 input file to an ISO-8859-1 output.
 */
package taches.generiques;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Objet qui teste la classe GenerationEncodageFichier
 * 
 */
public class GenerationEncodageFichier_Test {

    //--------------------------------------------------------------------------
    // Champs

    Logger log = Logger.getLogger(this.getClass().getSimpleName());

    //--------------------------------------------------------------------------
    // Fonctions

    public static void main(String[] args) throws IOException {
        Logger log = Logger.getLogger(GenerationEncodageFichier_Test.class.getName());

        // Like the output path below, this relative path resolves against the working directory.
        String nomFichier = "data/SIRHIDR-METLGTW-95816.idr";


        GenerationEncodageFichier.main(new String[] {
            "fichier-entree="+nomFichier,
            "encodage-entree=UTF-8",
            "fichier-sortie=data/encodage/FichierSortie_ISO-8859-1.csv",
            "encodage-sortie=ISO-8859-1"
        });

        log.info("***** FIN !!! *****");

    }


}
