package IDTech.MSR.uniMag;

/**
 * The state of the attached reader, shared by the library's classes.
 */
public class StateMachine {

	/** The command that waits for the reader's answer; 0 when none does (swipe mode). */
	public static volatile int commandID = 0;
	/** The reader answered the connect probe. */
	public static volatile boolean connectedState = false;
	/** The unit that the reader reported: 1 UniMag or UniMag Pro, 2 UniMag II, 4 Shuttle, 0 none. */
	public static volatile int uniMagUnit = 0;
	/** The reader took the baud-rate command. */
	public static volatile boolean setBaudRateState = false;
	/** The baud-rate command was sent since the reader was plugged in. */
	public static volatile boolean isTriedSetBaudRate = false;
	/** startSwipeCard waits for a card, until the card, its timeout or stopSwipeCard. */
	public static volatile boolean isWaitingForSwipe = false;
}
