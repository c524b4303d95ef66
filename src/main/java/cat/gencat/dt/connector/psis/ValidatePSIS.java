/*
 * Sends a DSS VerifyRequest to the service at urlPSIS and returns the parsed VerifyResponse, or
 * null when a step inside the send fails. There are two paths. callAxis goes through the generated
 * Axis2 stub, which setServiceClientOptions configures. call wraps the request text in a
 * hand-built SOAP envelope, posts it with Commons HttpClient and pulls the response element out of
 * the SOAP Body. Both paths read the shared proxy and chunking fields and write to log, which must
 * be set before either runs. getOptionalInputs fills a request with the options and certificate
 * attributes to ask for, and the static and instance XML helpers serialise and parse DOM documents
 * for the HTTP path.
 */
package cat.gencat.dt.connector.psis;

import assertion._0._2.saml.tc.names.oasis.AttributeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.catcert.DigitalSignatureServiceStub;
import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import schema.core._0._1.dss.tc.names.oasis.OptionalInputsDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

import xss.profiles._0._1.dss.tc.names.oasis.ReturnX509CertificateInfoDocument;

/**
 * Crida al PSIS de la Generalitat de Catalunya utilitzant Axis2 o commons HTTP.
 *
 */
public class ValidatePSIS {

	/**
	 * Source of log: the subclass asks it for a Log at the start of each validation, so it must be
	 * set before those methods are used.
	 */
	protected LoggingService loggingService;
	
	/**
	 * Used without null checks by callAxis, call and configureProxy, and also inside their catch
	 * blocks, so a null log makes them throw instead of returning null.
	 */
	protected Log log;
	
	/**
	 * Endpoint used both as the Axis2 stub target and as the POST target.
	 */
	protected String urlPSIS;

	/**
	 * A blank host turns the proxy off on both paths, and the port, user and password are then
	 * ignored.
	 */
	protected String proxyHost; 

	/**
	 * On the HttpClient path a null port means no proxy and no proxy credentials at all; on the
	 * Axis2 path the proxy is still set, only without a port.
	 */
	protected Integer proxyPort; 

	protected String proxyUser; 

	/**
	 * Used only when proxyUser is also non-blank, and written to the debug log only as asterisks.
	 */
	protected String proxyPassword; 
	
	/**
	 * Three states: null leaves the transport setting untouched, true turns chunked bodies on, and
	 * false is written explicitly only on the Axis2 path.
	 */
	protected Boolean transportChunked;
	
	protected XmlOptions xmlOptions;
	
	/**
	 * Opening of a SOAP 1.1 envelope up to the Body; call puts the request text between head and
	 * footer, so the two must stay matched.
	 */
	protected String head = "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";

	protected String footer = "</soapenv:Body></soapenv:Envelope>";
	
	public ValidatePSIS(){
		// These options are used for debug and error logging and for the request documents and
		// signature parsing in the subclass. The suggested prefixes and pretty print only affect
		// saved text; a parsed SignatureObject text loses its own element, so that its content
		// (the ds:Signature) becomes the content of the request's SignatureObject.
		xmlOptions = new XmlOptions();
		xmlOptions.setLoadReplaceDocumentElement(null);
	    Map<String, String> namespacePrefixes = new HashMap<String, String>();
	    namespacePrefixes.put("xss", "urn:oasis:names:tc:dss:1.0:profiles:XSS");
	    namespacePrefixes.put("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
	    xmlOptions.setSaveSuggestedPrefixes(namespacePrefixes);
	    xmlOptions.setSavePrettyPrint();
	}
	
	public LoggingService getLoggingService() {
		return loggingService;
	}

	
	public void setLoggingService(LoggingService loggingService) {
		this.loggingService = loggingService;
	}

	public String getUrlPSIS() {
		return urlPSIS;
	}

	public void setUrlPSIS(String urlPSIS) {
		this.urlPSIS = urlPSIS;
	}

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Logs the URL and request when debugging, builds a stub for urlPSIS, applies the proxy and
	 * chunking options, sends a re-parsed copy of the request and returns the stub's response.
	 */
	public VerifyResponseDocument callAxis(VerifyRequestDocument requestDocument) {

		try {
			
			if (log.isDebugEnabled()) {
	
				log.debug(getUrlPSIS());
				log.debug(requestDocument.xmlText(xmlOptions));
				
			}

			//Creem el stub del Web Service
			DigitalSignatureServiceStub digitalSignatureServiceStub = new DigitalSignatureServiceStub(getUrlPSIS());
			
			//configurem opcions client
			setServiceClientOptions(digitalSignatureServiceStub);

			//clonem la petició
			requestDocument = 
				VerifyRequestDocument.Factory.parse(requestDocument.newInputStream());
			
			VerifyResponseDocument responseDocument = 
				digitalSignatureServiceStub.verify(requestDocument);
			
			if (log.isDebugEnabled()) {
	
				log.debug(responseDocument.xmlText(xmlOptions));
				
			}
			return responseDocument;

		} catch (Exception exception) {
		
			// Every failure, from stub creation to the call itself, ends here, so callers only see
			// null and the cause is only in the error log.
			log.error(ExceptionUtils.getFullStackTrace(exception));
			return null;
		
		} 

	}
	
	/**
	 * Copies the proxy and chunking fields into the stub's client options; callAxis runs it before
	 * verify so that the request is sent with them.
	 */
	public void setServiceClientOptions(DigitalSignatureServiceStub digitalSignatureServiceStub){

		if (StringUtils.isNotBlank(getProxyHost())) {

			final HttpTransportProperties.ProxyProperties proxyProperties = 
				new HttpTransportProperties.ProxyProperties();

			proxyProperties.setProxyName(getProxyHost());

			// With a null port the proxy properties carry only the host name.
			if (getProxyPort() != null) {

				proxyProperties.setProxyPort(getProxyPort());

			}

			// Credentials are set only when both user and password are non-blank; one of them
			// alone is ignored.
			if (StringUtils.isNotBlank(getProxyUser()) && 
					StringUtils.isNotBlank(getProxyPassword())) {

				proxyProperties.setUserName(getProxyUser());
				proxyProperties.setPassWord(getProxyPassword());

			}

			digitalSignatureServiceStub._getServiceClient().getOptions().setProperty(
					HTTPConstants.PROXY, proxyProperties);            

		}

		// The null check comes first because unboxing a null Boolean in the inner if would throw a
		// NullPointerException.
		if(getTransportChunked() != null){

			if(getTransportChunked()){

				digitalSignatureServiceStub._getServiceClient().getOptions().setProperty(HTTPConstants.CHUNKED, "true");

			}else{

				digitalSignatureServiceStub._getServiceClient().getOptions().setProperty(HTTPConstants.CHUNKED, "false");

			}
		}

	}
	
    /**
     * Builds the envelope as text, round-trips it through DOM into bytes, posts it and parses the
     * first element under the response's SOAP Body into a VerifyResponseDocument.
     */
    public VerifyResponseDocument call(VerifyRequestDocument requestDocument) {

    	if (log.isDebugEnabled()) {

    		log.debug("ValidatePSIS:call:commonsHTTP");

    	}
		//contindran la resposta del PSIS
		VerifyResponseDocument responseDocument =
			VerifyResponseDocument.Factory.newInstance();
	
		//cantindran la peticio SOAP
		StringBuffer sb = new StringBuffer();
		
		//afegim header del soap
		sb.append(head);
		
		//afegim el cos
		sb.append(requestDocument.xmlText());
		
		//afegim el footer del soap
		sb.append(footer);

		if (log.isDebugEnabled()) {

			log.debug(getUrlPSIS());
			log.debug(sb.toString());
			
        }

		//creem el metode post
        PostMethod post= new PostMethod(getUrlPSIS());
        
		try {
			//XML amb vestit SOAP sense doc
			byte[] baSoap = doc2bytes(string2dom(sb.toString()));
			ByteArrayInputStream bais = new ByteArrayInputStream(baSoap);

			//capcalera
			post.addRequestHeader("Content-Type", "text/xml; charset=UTF-8");
			post.addRequestHeader("SOAPAction", "");

			post.setRequestEntity(new InputStreamRequestEntity(bais));
			
			HttpClient client = new HttpClient();		
			
			// Proxy and chunking must be configured before executeMethod, since both decide how
			// this single request is sent.
			configureProxy(client);
			
			configureTransportChunked(post);
			
			// The returned HTTP status is not used: the body is read and parsed whatever the
			// status is.
			client.executeMethod(post);

			//bytes retornats
			byte[] ba = readInBytes(post.getResponseBodyAsStream());

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS lookup below; the
			// doctype feature makes a response containing a DOCTYPE declaration fail to parse,
			// which ends in null.
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	
			//parsejem la resposta
			Document responseDoc = documentBuilder.parse(new ByteArrayInputStream(ba));
	
			//declarem nodelist
			NodeList nlst;

			//obtenim el cos de la resposta
			nlst = responseDoc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			// An empty list makes the loop run zero times and leaves the empty document from
			// above.
			if(nlst != null){

				// Parses the first child element of each Body found, passing over whitespace before
				// it. If there are several, the last one wins.
				for(int i=0;i<nlst.getLength();i++){

					Node body = nlst.item(i);
					Node response = body.getFirstChild();
					while (response.getNodeType() != Node.ELEMENT_NODE) response = response.getNextSibling();
					responseDocument = 
						VerifyResponseDocument.Factory.parse(response);

				}
			}
			
			if (log.isDebugEnabled()) {
	
				log.debug(responseDocument.xmlText(xmlOptions));
				
			}

			return responseDocument;

		} catch (Exception exception) {
		
			// On failure the request is logged before the stack trace, then null is returned.
			log.error(requestDocument.xmlText(xmlOptions));
			log.error(ExceptionUtils.getFullStackTrace(exception));
			return null;
		
		} finally {

           // Runs after success and failure alike, so the connection is released after the
           // response body has been read into memory.
           if (post != null) {

        	   post.releaseConnection();

           }
        }

    }
    
    /**
     * Activa l'enviament chunked si està configurat.
     * @param post
     */
    private void configureTransportChunked(PostMethod post){
    	
    	// Only an explicit true acts; null and false leave the PostMethod default. The null check
    	// avoids unboxing a null Boolean.
    	if(getTransportChunked() != null && getTransportChunked()){
    		
    		if(log.isDebugEnabled()){
    		
    			log.debug("chunked");
    		
    		}
    		
    		// The body is then sent with chunked transfer encoding instead of a Content-Length
    		// header.
    		post.setContentChunked(true);
    	
    	}
    
    }
    
    /**
     * Configura el proxy i les seves credencials al client HTTP.
     * @param client
     */
    private void configureProxy(HttpClient client){
    	
	    // With a blank host nothing is configured and the client connects directly.
	    if (StringUtils.isNotBlank(getProxyHost())) {
	    	AuthScope authScope = null;
	    	// Without a port no proxy is set, and so no proxy credentials either.
	    	if (getProxyPort() != null) {
	    		client.getHostConfiguration().setProxy(getProxyHost(), getProxyPort());
	    		// The scope limits the proxy credentials to this exact host and port.
	    		authScope = new AuthScope(getProxyHost(), getProxyPort());
	    	}

	    	if (authScope != null && StringUtils.isNotBlank(getProxyUser()) && 
	    			StringUtils.isNotBlank(getProxyPassword())) {
	        	// A new HttpState replaces the client's state; since call creates a fresh client
	        	// each time, nothing else is lost.
	        	HttpState state = new HttpState();
	        	state.setProxyCredentials(authScope, new UsernamePasswordCredentials(getProxyUser(), getProxyPassword()));
	        	client.setState(state);
	        }
	    
	    }
	    
	    if(log.isDebugEnabled()){
            
        	log.debug("ValidatePSIS:configureProxy");
            log.debug("ValidatePSIS:configureProxy:ProxyHost:" + getProxyHost());
            log.debug("ValidatePSIS:configureProxy:ProxyPort:" + getProxyPort());
            log.debug("ValidatePSIS:configureProxy:ProxyUser:" + getProxyUser());
            // The password is shown as asterisks when set and as null otherwise, so its value
            // never reaches the log.
            log.debug("ValidatePSIS:configureProxy:ProxyPassword:" + (getProxyPassword() != null ? "****" : null));
            log.debug("ValidatePSIS:configureProxy:ProxyChunked:" + getTransportChunked());
        
        }

    }
	
    /**
     * Converteix un node XML a un byte array
     * @param node document XML
     * @return buffer d'bytes
     * @throws Exception
     */
	public static byte[] doc2bytes(Node node) throws Exception {

		// An identity Transformer copies the node to bytes; for a Document node the output
		// includes the XML declaration.
		Source source = new DOMSource(node);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Result result = new StreamResult(out);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.transform(source, result);
		return out.toByteArray();
	}
	
    /**
     * Llegeix els bytes d'un InputStream
     * @param is
     * @return buffer d'bytes llegits
     * @throws Exception
     */
	private byte[] readInBytes(InputStream is) throws Exception {

		// Reads one byte at a time until -1, boxing each into the Vector, then copies them into an
		// array of the same size: a 3-byte stream gives 3 Byte objects and a 3-element array, and
		// an empty stream gives an empty array, which then fails to parse in call.
		Vector vBytes = new Vector();

		int contents = is.read();

		while (contents != -1) {

			vBytes.add(new Byte((byte) contents));

			contents = is.read();

		}

		is.close();

		byte[] aByte = new byte[vBytes.size()];

		for (int i = 0; i < vBytes.size(); i++) {

			aByte[i] = ((Byte) vBytes.elementAt(i)).byteValue();
		}

		return (aByte);

	}
	
    /**
     * Converteix un String a Document
     * @param xmlSource
     * @return document
     * @throws Exception
     */
	public Document string2dom(String xmlSource) throws Exception {
	      // Encodes as UTF-8 so the bytes agree with the UTF-8 declaration that head puts at the
	      // start of the envelope.
	      return ba2dom(xmlSource.getBytes("UTF-8"));
	}
	
    /**
     * Converteix un byte array a un Document
     * @param xmlSource
     * @return document
     * @throws Exception
     */
	public Document ba2dom(byte[] xmlSource) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		dbf.setNamespaceAware(true);
		// Same parser settings as the response parsing in call: namespace aware, with DOCTYPE
		// declarations rejected.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        
		DocumentBuilder db = dbf.newDocumentBuilder();

		return db.parse(new ByteArrayInputStream(xmlSource));

	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public Boolean getTransportChunked() {
		return transportChunked;
	}

	public void setTransportChunked(Boolean transportChunked) {
		this.transportChunked = transportChunked;
	}

	/**
	 * Adds a new OptionalInputs to the request and fills it in place; nothing is returned. The
	 * four validate methods of the subclass call it just before sending.
	 */
	public void getOptionalInputs(VerifyRequestDocument.VerifyRequest request){
		
		OptionalInputsDocument.OptionalInputs optional = request.addNewOptionalInputs();

		//Info bàsica
		optional.addNewReturnProcessingDetails();
		// Asks for processing details, a signed response and X.509 certificate info; the
		// designators added to info below name the certificate attributes to return.
		optional.addNewReturnSignedResponse();
		ReturnX509CertificateInfoDocument.ReturnX509CertificateInfo info = optional.addNewReturnX509CertificateInfo();
		//FI Info bàsica

		AttributeType SerialNumber =  info.addNewAttributeDesignator();
		//N0
		SerialNumber.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SerialNumber");

		AttributeType KeyUsages =  info.addNewAttributeDesignator();
		//N+1
		KeyUsages.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:KeyUsages");

		AttributeType organizationName =  info.addNewAttributeDesignator();
		//N1
		organizationName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:organizationName");

		AttributeType SubjectDNcommonName =  info.addNewAttributeDesignator();
		//N2
		SubjectDNcommonName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName");

		AttributeType givenName =  info.addNewAttributeDesignator();
		//N3
		givenName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName");

		AttributeType surname =  info.addNewAttributeDesignator();
		//N4
		surname.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname");

		AttributeType SubjectEmail =  info.addNewAttributeDesignator();
		//N5
		SubjectEmail.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail");

		AttributeType CertificatePolicies =  info.addNewAttributeDesignator();
		//N6
		CertificatePolicies.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies");

		AttributeType IssuerDNcommonName =  info.addNewAttributeDesignator();
		//N7
		IssuerDNcommonName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName");

		// From here on most names use a second URN prefix instead of the XSS certificateAttributes
		// one; each name is sent as it stands.
		AttributeType KeyOwnerNIF =  info.addNewAttributeDesignator();
		//N8
		KeyOwnerNIF.setName("urn:catcert:psis:certificateAttributes:KeyOwnerNIF");

		AttributeType LegalEntityCIF =  info.addNewAttributeDesignator();
		//N9
		LegalEntityCIF.setName("urn:catcert:psis:certificateAttributes:LegalEntityCIF");

		AttributeType LegalEntityGlobalCIF =  info.addNewAttributeDesignator();
		//N10
		LegalEntityGlobalCIF.setName("urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF");

		AttributeType title =  info.addNewAttributeDesignator();
		//N11
		title.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:title");

		AttributeType carrec =  info.addNewAttributeDesignator();
		//N12
		carrec.setName("urn:catcert:psis:certificateAttributes:Title");

		AttributeType Department =  info.addNewAttributeDesignator();
		//N13
		Department.setName("urn:catcert:psis:certificateAttributes:Department");


		AttributeType ProfessionalAssociationName =  info.addNewAttributeDesignator();
		//N14
		ProfessionalAssociationName.setName("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationName");


		AttributeType ProfessionalAssociationInitials =  info.addNewAttributeDesignator();
		//N15
		ProfessionalAssociationInitials.setName("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationInitials");

		AttributeType ProfessionalAssociationNumber =  info.addNewAttributeDesignator();
		//N16
		ProfessionalAssociationNumber.setName("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationNumber");

		AttributeType ProfessionalAssociationZone =  info.addNewAttributeDesignator();
		//N17
		ProfessionalAssociationZone.setName("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationZone");

		AttributeType ProfessionalAssociationEmployeeNumber =  info.addNewAttributeDesignator();
		//N18
		ProfessionalAssociationEmployeeNumber.setName("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationEmployeeNumber");

		
		// Like each designator before it, this adds one more AttributeDesignator to info and only
		// sets its Name.
		AttributeType ClassificationLevel =  info.addNewAttributeDesignator();
		//N19
		ClassificationLevel.setName("urn:catcert:psis:certificateAttributes:ClassificationLevel");

		// The last designator; unlike the others it carries no numbering comment.
		AttributeType CertificateType =  info.addNewAttributeDesignator();
		CertificateType.setName("urn:catcert:psis:certificateAttributes:CertificateType");

	}

}
