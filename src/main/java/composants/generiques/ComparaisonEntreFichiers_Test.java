/*
 * Runs the comparison command line on two CSV files given by Windows-style relative paths. Each of
 * the three mandatory arguments is passed as a name=value string.
 */
package composants.generiques;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Test de la classe ComparaisonEntreFichiers
 *
 */
public class ComparaisonEntreFichiers_Test {
  Logger log = Logger.getLogger(getClass().getSimpleName());

  public static void main(String[] args) throws IOException {
    Logger log = Logger.getLogger(ComparaisonEntreFichiers_Test.class.getName() );

    ComparaisonEntreFichiers.main(new String[]{
      "fichier-entree-1=jeux-de-tests\\CIR\\exclusions\\Comparaisons\\ExclusionsSorties_HR_2017-11-08_16h40_Base.csv",
      "fichier-entree-2=jeux-de-tests\\CIR\\exclusions\\Comparaisons\\ExclusionsSorties_S_REHUCIT_2017-11-08_16h41_Base.csv",
      "fichier-sortie=jeux-de-tests\\CIR\\exclusions\\Comparaisons\\comparaison_sorties.txt",
    });

    log.info("***** FIN !!! *****");
  }

}
