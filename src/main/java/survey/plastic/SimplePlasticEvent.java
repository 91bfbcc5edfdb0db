package survey.plastic;

/**
 * A callback that will be called when a number of events occur.
 */
public interface SimplePlasticEvent
{
	/**
	 * PlasticMgr sends HUB_UP, HUB_DOWN and APP_REG; it never sends UNKNOWN.
	 */
	public enum EVTYPE {
		UNKNOWN,
		HUB_UP,
		HUB_DOWN,
		APP_REG
		}

	/** An important plastic event has occurred. */
	EVTYPE anEvent(EVTYPE evnt);

}
