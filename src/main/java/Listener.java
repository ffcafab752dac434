/**
 * Declares no methods, so a class implementing it takes on no obligations.
 */
public interface Listener {

}
