package pki;

/**
 * Stand-in for the crypto box's EJB home interface.
 */
public interface PssHome {

	Pss create() throws Exception;
}
