package pki;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the JNDI provider of the crypto box's EJB server: its context binds the crypto
 * box's home under {@link #NAME}, and the provider URL names the PKCS#12 keystore that plays the
 * crypto box.
 */
public class PssContextFactory implements InitialContextFactory {

	public static final String NAME = "pki/PssHome";

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		final String keystore = (String) environment.get(Context.PROVIDER_URL);
		return new InitialContext(true) {
			public Object lookup(String name) throws NamingException {
				if (!NAME.equals(name)) {
					throw new NameNotFoundException(name);
				}
				return (PssHome) () -> new KeyStorePss(keystore);
			}
		};
	}
}
