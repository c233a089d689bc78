/*
 * Records a start and an end instant and formats them, and the elapsed time between them, for
 * logs. The constructor sets the start, so an instance is timed from its creation unless
 * setTopDepart is called again; setTopArrivee marks the end, and getTempsDeTraitement assembles a
 * framed report from the two.
 */
package composants.basiques;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * <b>Une objet mesurable - Element d'extension possible</b>
 * <u>Responsabilite</u>:
 * <ul>
 * <li>Permet la gestion des temps d'execution.</li>
 * </ul>
 *
 */
public class Mesurable {
	Logger log = Logger.getLogger(getClass().getName());

	private Date dateDebutExecution = null;
	private Date dateFinExecution = null;
	SimpleDateFormat formatageDateHeure = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss's'");

		
	public Mesurable() {
		setTopDepart();
	}
	

	public void setTopDepart() {
		dateDebutExecution=new Date(System.currentTimeMillis());
	}
	
	public void setTopArrivee() {
		dateFinExecution=new Date(System.currentTimeMillis());
	}
	
	public Date getDateDebutExecution() {
		return dateDebutExecution;
		
	}

	
	/**
	 * @return the dateDebutExecution, formatee
	 */
	public String getDebutExecution() {
		return formatageDateHeure.format(dateDebutExecution );
	}


	/**
	 * @return the dateFinExecution, formatee
	 */
	public String getFinExecution() {
		return formatageDateHeure.format(dateFinExecution );
	}

	public String getDureeExecution() {
		boolean ok=true;
		String resultat= "";
		
		if (getDateDebutExecution() == null) {
			this.log.info("La durée d'execution ne peut pas être fournie, car l'appel 'setDateFinExecution()' n'a pas été indiqué en debut de traitement");
			ok = false;
		}
				
		if (ok) {
			// A missing end is filled with the current time, so the duration can be asked for
			// before setTopArrivee has been called.
			if (dateFinExecution == null) {
				setTopArrivee();
			}
			Date duree = new Date(System.currentTimeMillis());
			duree.setTime(dateFinExecution.getTime() - dateDebutExecution.getTime());

			// Worked example: 3,723,456 ms gives 3723 s, 62 min and 1 h, then 456 ms, 2 min and 3
			// s after the modulos, formatted "01h02m03s et... 456ms".
			long secondes = duree.getTime()/1000;  
			long minutes = secondes /60; 
			long heures = minutes /60;

			long millisecondes = duree.getTime()%1000;
			minutes = minutes %60;
			secondes = secondes%60;
			
			
			resultat = String.format("%02dh%02dm%02ds et... %03dms", heures , minutes, secondes, millisecondes);
		}

		return resultat;
	}


	public String getTempsDeTraitement() {
		// Computed first because getDureeExecution sets a missing end time, which getFinExecution
		// then formats.
		String resultat=getDureeExecution();
		String sautLigne="";
		String log =  ""+sautLigne+"";
			log+="\n++++++++++++++++++++++++++++++++++++++++++++++";
		log+="\n+ === ETAT DU TEMPS DE TRAITEMENT GLOBAL === +";
		log+="\n+ Debut:"+getDebutExecution()+"                 +";
		log+="\n+ Fin  :"+ getFinExecution()+"                 +";
		log+="\n+ Durée du traitement: "+resultat+" +";
		log+="\n++++++++++++++++++++++++++++++++++++++++++++++";
		return log;
	}
	
	
	public String getNomClasse() {
		return this.getClass().getSimpleName();
	}

}
