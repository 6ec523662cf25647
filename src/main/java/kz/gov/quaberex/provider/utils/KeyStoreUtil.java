/*
 * Opens, reads and changes key stores held either in PKCS12 or JKS files or on smart-card tokens,
 * through a caller-supplied security Provider. Most public operations begin with getKeyStore,
 * which creates a KeyStore of the storage's type and loads it through loadKeyStore from a file
 * path or a reader name. Operations that modify a store end with store, or with a direct
 * KeyStore.store call, which rewrites the file or commits the token. Key generation joins these
 * steps: it opens the store, creates the key pair, signs a PKCS#10 request and saves the store;
 * setX509Certificate later finds that store again by key-id alias to install the issued
 * certificate. Token readers are found with the PC/SC TerminalFactory and probed through
 * TokenDispatcher. The class-wide defaultCACerts list is loaded lazily from a bundled resource and
 * shared by all callers.
 */
package kz.gov.quaberex.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyStoreInfo;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.AKPublicKeyUtil;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.util.io.Streams;
import kz.gov.quaberex.kalkan.x509.X509Attribute;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;
import kz.gov.quaberex.reference.PublicPartInfo;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeyStoreUtil {

    /**
     * Classpath resource read in getDefaultCACerts through Class.getResourceAsStream; the leading
     * slash makes the path resolve from the classpath root rather than from PKIXUtil's package.
     */
    private static final String CA_CERTS_STORE = "/cacerts.jks";

    /**
     * Reader-name prefix used by loadSlotList: readers whose names start with it can be listed
     * only for KAZTOKEN and are skipped for every other token type.
     */
    private static final String KZTKN_PREFIX = "DigiFlow LLP. KAZTOKEN";
    
    /**
     * Extensions used both to name new key store files in getKeyStoreAbsoluteFileName and to pick
     * candidate files in getSuitableKeySoreFilePath, where the match ignores case.
     */
    private static final String P12_EXTENSION = "p12";
    private static final String JKS_EXTENSION = "jks";
    
    private static final String DOT = ".";

    /**
     * Stays null until getDefaultCACerts loads the resource without error; once set it holds an
     * unmodifiable list, so callers cannot change the shared copy.
     */
    private static List<X509Certificate> defaultCACerts;

	/**
	 * Метод для получения идентификаторов слотов с присутствующими картами указанного типа носителя.
	 */
	@Deprecated
	public static List<String> loadSlotList(Storage specifiedStorage) throws CardException, ProviderUtilException, KalkanException{
		
		// Only token storages have PC/SC slots, so a file storage is rejected before any reader is
		// touched.
		if( !specifiedStorage.isToken() )
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
		
		List<String> slotList = new ArrayList<String>();
		// Refreshing the PC/SC context is best effort: any reflective failure is printed, and
		// enumeration goes on with whatever terminal list the factory already has.
		try {
			KeyStoreUtil.establishNewContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
		TerminalFactory factory = TerminalFactory.getDefault();
    	// The list holds every reader known to PC/SC, with or without a card; card presence is
    	// checked per reader below.
    	List<CardTerminal> lReaders = factory.terminals().list();
        for(CardTerminal terminal : lReaders) {
        	          
        	String tName = terminal.getName();
            System.out.println(tName + " = isPresent = " + terminal.isCardPresent());
            // A reader without a card is skipped and never probed.
            if( terminal.isCardPresent() ) {
            	
            	// Every token type needs isSpecifiedToken to succeed on the reader, and every type
            	// except KAZTOKEN also rejects readers named with KZTKN_PREFIX. KZIDCARD further
            	// requires a non-null IIN from getPublicPartInfo, so a card that answers the probe
            	// but yields no IIN is left out. Any other token storage throws UNKNOWN_STORAGE on
            	// the first reader that holds a card.
            	switch (specifiedStorage) {
                case KAZTOKEN:
                	if (isSpecifiedToken(tName, specifiedStorage))
                		slotList.add(tName);
                    break;
                case KZIDCARD: 
                	if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage) &&
                    		getPublicPartInfo(specifiedStorage, tName, PublicPartInfo.IIN) != null)
                		slotList.add(tName);
                	break;
                case ETOKEN_72K: 
                	if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage))
                		slotList.add(tName);
                    break;
                case ETOKEN_5110: 
                	if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage))
                		slotList.add(tName);
                    break;
                case JACARTA:
                	if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage))
                		slotList.add(tName);
                    break;
                case AKEY:
                	if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage))
                		slotList.add(tName);
                    break;
                default:
                    throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE, "Smartcard type is unknown!");
                }
            }
        }
		// An empty list means no reader with a card passed the checks for this storage.
		return slotList;
	}

	/**
	 * На windows пересоздаёт контекст PC/SC и очищает кэшированные сведения о терминалах, чтобы информация об устройствах считывалась заново.
	 */
	private static void establishNewContext() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// Example: "Windows 10" lowercases to "windows 10" and takes the reset path; on any other
		// system the method does nothing.
		String osname = System.getProperty("os.name").toLowerCase();
		if( osname.contains("windows") ) {
			// The PC/SC classes are reached by reflection; if the running JVM does not expose
			// these names and fields, an exception is thrown and loadSlotList catches it.
			Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
			Field contextId = pcscterminal.getDeclaredField("contextId");
			contextId.setAccessible(true);
            // Only a non-zero context id is replaced; when it is zero the method leaves the
            // context and the caches as they are.
            if (contextId.getLong(pcscterminal) != 0L) {
                Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
                SCardEstablishContext.setAccessible(true);
                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);
                // A new user-scope context is created through SCardEstablishContext and written
                // into the context id field, so later terminal calls use it.
                long newId = (long) (SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc)));
                contextId.setLong(pcscterminal, newId);

                // The cache fields below are read from this CardTerminals object, so it must be
                // the PCSCTerminals instance whose fields were looked up above.
                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();

                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                // clear is looked up on java.util.Map, so the call works whatever Map
                // implementation the field holds.
                Class<?> classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                clearMap.invoke(fieldTerminals.get(terminals));

                Field fieldStateMap = pcscterminal.getDeclaredField("stateMap");
                fieldStateMap.setAccessible(true);
                Object fieldStateMapObj = fieldStateMap.get(terminals);
                // stateMap is cleared only when it is present; a null field is left alone.
                if (fieldStateMapObj != null) {
                    clearMap.invoke(fieldStateMapObj);
                }
            }
        }
	}

	/**
	 * Получение информации из публичной части носителя (ИИН, фамилия, имя, отчество) по PublicPartInfo{@link PublicPartInfo}.
	 * Доступно только для KZIDCARD.
	 * @param storage
	 * @param tName
	 * @param info
	 * @throws ProviderUtilException
	 * @throws KalkanException
	 */
	public static String getPublicPartInfo(final Storage storage, String tName, final PublicPartInfo info) throws ProviderUtilException, KalkanException {
		 
		// Any storage other than KZIDCARD is rejected before a token is created.
		if( !storage.equals(Storage.KZIDCARD))
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
		 
        // Each call goes through instantiateToken again for the named reader. The enum constant's
        // name() is the key passed to the token, so PublicPartInfo.IIN asks for "IIN".
        AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KZIDCARD.getName(), tName, null);
        return token.getPublicPartInfo(info.name());
    }

	/**
	 * Creates a KeyStore of the storage's type from the provider (looked up by its name) and loads
	 * it from container, which is a file path for file storages and a reader name for tokens. An
	 * IOException whose message contains "password" becomes WRONG_KEYSTORE_PASSWORD with retry
	 * count -1. A KalkanException cause with WRONG_PIN or INVALID_PIN_VALUE becomes
	 * WRONG_KEYSTORE_PASSWORD, carrying the card's retry count when it is known, and BLOCKED_PIN
	 * becomes BLOCKED_KEYSTORE_PASSWORD.
	 */
	public static KeyStore getKeyStore(Storage storage, String container, char[] password, final Provider provider) throws KeyStoreException, NoSuchProviderException, ProviderUtilException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(storage.getName(), provider.getName());
		try {
			loadKeyStore(storage, container, store, password);
			return store;
		} catch( IOException e ) {
			String msg = "Неверный пароль.";
			if( e.getMessage().contains("password")) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, e);
			} else if( null != e.getCause() && e.getCause() instanceof KalkanException ) {
				KalkanException ke = (KalkanException) e.getCause();
				if( ke.getErrorCode().equals(PCSCCode.WRONG_PIN) || ke.getErrorCode().equals(PCSCCode.INVALID_PIN_VALUE) ) {
					// When the card reported a status word, it is appended to the message as "
					// Код: " followed by its value.
					Object sw = ke.get("SW");
					if( null != sw )
						msg += new StringBuilder(" Код: ").append(sw).toString();

					// When RetryCount is present it is cast to Integer and passed as the
					// remaining-attempts value; when it is absent the exception carries -1, as in
					// the password-message case.
					Object o = ke.get("RetryCount");
					if( null != o ) {
						Integer retryCount = (Integer) ke.get("RetryCount");
						throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, retryCount.intValue(), msg, ke);
					}
					throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, ke);
				}
				if( ke.getErrorCode().equals(PCSCCode.BLOCKED_PIN) ) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, "Пароль заблокирован.", ke);
				}
			}
			// Other load failures, such as a missing file or a PIN error code not handled above,
			// propagate as the original IOException.
			throw e;
		}
	}
    
    @Deprecated
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, char[] password, final Provider provider) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, ProviderUtilException, UnrecoverableKeyException {
        // Unlike the newer overloads, this one never filters by certificate type, and it reads the
        // private key only for aliases that have no certificate.
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> result = new HashMap<>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if( null != cert ) {
            	// The algorithm comes from the certificate's public key; an RSA certificate, for
            	// example, gives "RSA".
            	result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
            }
            else {
            	/* Без сертификата алгоритм берётся из закрытого ключа */
            	try {
                	result.put(alias, new KeyStoreEntry(alias, keyStore.getKey(alias, password).getAlgorithm(), null));
            	} catch( UnrecoverableKeyException e ) {
            		// A key that cannot be recovered and whose message names INVALID_PRIVKEY stays
            		// in the result as "UNKNOWN" with no certificate; any other recovery failure
            		// aborts the whole listing.
            		if( e.getMessage().contains(PCSCCode.INVALID_PRIVKEY.toString()) ) {
            			result.put(alias, new KeyStoreEntry(alias, "UNKNOWN", null));
            		} else
                		throw e;
            	}
            }
        }
        return result;
    }
    
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, KNCACertificateType requiredKNCACertificateType, char[] password, final Provider provider) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, ProviderUtilException, UnrecoverableKeyException {
        // Opening goes through getKeyStore, so password and PIN errors surface as
        // ProviderUtilException before any alias is read.
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        return getKeyStoreEntries(keyStore, password, requiredKNCACertificateType);
    }
    
    /**
     * With a null type every alias is returned; with a type, only aliases whose certificate
     * carries that KNCA type are returned, and aliases without a certificate are left out.
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password, KNCACertificateType requiredKNCACertificateType) throws KeyStoreException, CertificateException, IOException, CertificateParsingException, ProviderUtilException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Map<String, KeyStoreEntry> result = new HashMap<>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            // The unfiltered branch reads the private key for every alias. For a certificate-only
            // entry getKey returns null and the certificate still supplies the algorithm; the
            // algorithm is taken from the certificate first, then the key, then "UNKNOWN".
            if( requiredKNCACertificateType == null ) {
            	try {
					PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
					
					String algorithm;
					if (null != cert)
						algorithm = cert.getPublicKey().getAlgorithm();
					else if (null != privateKey)
						algorithm = privateKey.getAlgorithm();
					else
						algorithm = "UNKNOWN";
					
					result.put(alias, new KeyStoreEntry(alias, algorithm, cert));
				} catch (UnrecoverableKeyException e) {
            		// In this branch the INVALID_PRIVKEY case stores a null certificate even when
            		// one was read for the alias.
            		if( e.getMessage().contains(PCSCCode.INVALID_PRIVKEY.toString()) ) {
            			result.put(alias, new KeyStoreEntry(alias, "UNKNOWN", null));
            		} else
            			throw e;
            	}
            	// Skips the type filter below, which applies only when a type was requested.
            	continue;
            }
            if( null != cert ) {
            	try {
            		Set<KNCACertificateType> types = X509Util.getKNCACertificateType(cert);
                    if( null != types && types.contains(requiredKNCACertificateType) ) {
                        result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
                    }
                } catch (ProviderUtilException e) {
                    // A certificate whose KNCA type cannot be determined is skipped silently; any
                    // other classification error stops the listing.
                    if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                        throw e;
                    }
                }
            }
        }
        return result;
    }
    
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password) throws KeyStoreException, CertificateException, IOException, CertificateParsingException, ProviderUtilException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Same as passing a null type: every alias is listed.
        return getKeyStoreEntries(keyStore, password, null);
    }

    /**
     * Reads the key and certificate stored under alias. When caCerts is given, PKIXUtil builds the
     * chain from them and validates it with expired certificates allowed, and a validation failure
     * propagates out of this method. Without caCerts the chain holds only the end certificate.
     */
    public static SigningEntity getSigningEntityChained(KeyStore keyStore, String alias, char[] password,  List<X509Certificate> caCerts) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
    
        List<X509Certificate> certChain;
        
        if( null != caCerts ) {
			PKIXUtil pkixUtil = new PKIXUtil(cert, caCerts).allowExpired();
			pkixUtil.validate();
			certChain = pkixUtil.getCertificateChain();
        } else {
        	certChain = new ArrayList<>();
        	certChain.add(cert);
        }
        
        return new SigningEntity(key, certChain);
    }
    
    //chain is not built!
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        return getSigningEntityChained(keyStore, alias, password, null);
    }
    
    public static SigningEntity getSigningEntityDefaultChained(KeyStore keyStore, String alias, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        // getDefaultCACerts returns null after a failed load, and in that case this call falls
        // back to a one-certificate chain, the same as getSigningEntity.
        return getSigningEntityChained(keyStore, alias, password, getDefaultCACerts());
    }

    /**
     * Метод генерации ключевой пары и получение CSR-запроса.
     * @param storage
     * @param container
     * @param password
     * @param signatureAlgorithmId
     * @param keyLength
     * @param subjectDN
     * @param extensionsGenerator
     * @param omittedKeyIds
     * @param provider
     */
    public static String genKeyPairAndGetCSR(Storage storage, String container, char[] password, String signatureAlgorithmId, int keyLength, X509Name subjectDN, X509ExtensionsGenerator extensionsGenerator, @NonNull Set<String> omittedKeyIds, final Provider provider) throws ProviderUtilException, KeyStoreException, NoSuchProviderException, CertificateException, IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, SignatureException, KalkanException {

        // The id must be one of the five OIDs in SIGNATURE_ALGORITHM_IDS; anything else fails
        // before any store is opened.
        if( !validateSignatureAlgorithmId(signatureAlgorithmId) )
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);

        String idCardAlias = null;
        // For tokens the reader name opens the store. For file storages null is passed, so
        // loadKeyStore creates an empty in-memory store and container is used later as the
        // directory for the new file.
        KeyStore keyStore = getKeyStore(storage, (storage.isToken())? container : null, password, provider);

        if (Storage.KZIDCARD == storage) {
        	
            // The owner check runs before any slot is chosen, so a subject DN that does not match
            // the card never leads to key generation.
            validateKZIDCARDOwner(container, subjectDN);
            
            log.debug("Omitted keyIds {}", omittedKeyIds);
            // The TreeMap sorts aliases, so findFirst below picks the lexicographically first
            // alias of the requested algorithm (prefix "RSA" for RSA, another prefix otherwise)
            // whose key id is not in omittedKeyIds. An unknown reader gives an empty map, so RSA
            // requests fail as unsupported and other algorithms fail as no spare slot.
            final Map<String, String> aliasToSubjKeyId = obtainKzIdCardAliases(container);
            // Both family checks run before omittedKeyIds is applied, so they report a missing
            // algorithm family rather than a lack of free slots.
            if (PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(signatureAlgorithmId)
            && aliasToSubjKeyId.keySet().stream().noneMatch(a -> a.startsWith("RSA"))) {
                log.debug("RSA alias not found");
                throw new ProviderUtilException(ProviderUtilExceptionCode.KZIDCARD_UNSUPPORTED_ALGORITHM,
                        "RSA is not supported");
            }
            if (KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId().equals(signatureAlgorithmId)
            && aliasToSubjKeyId.keySet().stream().noneMatch(a -> a.startsWith("GOST"))) {
                log.debug("GOST alias not found");
                throw new ProviderUtilException(ProviderUtilExceptionCode.KZIDCARD_UNSUPPORTED_ALGORITHM,
                        "GOST is not supported");
            }
            // The second filter keeps RSA-prefixed aliases for sha256WithRSA and non-RSA aliases
            // for every other algorithm. Example: with aliases GOST1→k1, GOST2→k2 and RSA1→k3, and
            // k1 omitted, a GOST request selects "GOST2".
            Optional<String> alias = aliasToSubjKeyId.entrySet()
                    .stream()
                    //aliases whose key ids are in omittedKeyIds are skipped
                    .filter(e -> !omittedKeyIds.contains(e.getValue()))
                    .filter(e -> e.getKey().startsWith("RSA") == PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(signatureAlgorithmId))
                    .map(Map.Entry::getKey)
                    .findFirst();
            if (!alias.isPresent()) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KZIDCARD_SPARE_SDO_NOT_FOUND);
            }

            idCardAlias = alias.get();
            log.debug("Suggested ID-card alias: {}", idCardAlias);
        }

        // The generator is looked up by the signature OID under the provider's name.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(signatureAlgorithmId, provider.getName());
        // For tokens the generator gets an AKAlgorithmParameterSpec built from a Smartcard for the
        // reader and the PIN, and KZIDCARD also passes the chosen alias. File storages are
        // initialized by key length alone.
        if( storage.isToken() ) {
        	Smartcard smartcard = new Smartcard(storage.getName(), container);

        	AKAlgorithmParameterSpec spec;
        	if (Storage.KZIDCARD == storage)
        		spec = new AKAlgorithmParameterSpec(smartcard, idCardAlias, password);
        	else
            	spec = new AKAlgorithmParameterSpec(smartcard, password);
            spec.setKeyLength(keyLength);
            keyPairGenerator.initialize(spec);
        } else {
            keyPairGenerator.initialize(keyLength);
        }

        KeyPair keyPair = keyPairGenerator.genKeyPair();

        // The key id is the hex form of KALKANUtils.createKeyId over the new public key. It
        // becomes the alias in file stores and part of the file name.
        String keyId = Hex.encodeStr(KALKANUtils.createKeyId(keyPair.getPublic()));

        PrivateKey privateKey;
        // A file store gets the private key under keyId with a one-element chain holding null,
        // since no certificate exists yet; setX509Certificate later finds the file by this alias.
        if( !storage.isToken() ) {
            Certificate[] chain = new Certificate[1];
            chain[0] = null;
            keyStore.setKeyEntry(keyId, keyPair.getPrivate(), password, chain);
        }
        
        // The private key from the pair signs the request for both file and token storages.
        privateKey = keyPair.getPrivate();

        if( null == extensionsGenerator )
            extensionsGenerator = new X509ExtensionsGenerator();

        // Every request carries the keystore_branch extension with the storage OID. The container
        // path is included only for file storages, and tokens pass null. setX509Certificate later
        // compares an OID taken from the issued certificate with the storage.
        extensionsGenerator.addExtension(KNCAObjectIdentifiers.keystore_branch, false, new KeyStoreInfo(storage.getOid(), (storage.isToken())? null : container));

        ASN1Set criAttributes = null;
        // The extensions are wrapped in a PKCS#9 extensionRequest attribute inside a DER set, the
        // form PKCS#10 uses for requested extensions.
        if( !extensionsGenerator.isEmpty() )
            criAttributes = new DERSet( new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.getId(), extensionsGenerator.generate()) );

		String csr = CSRUtil.genPKCS10CertificationRequest(signatureAlgorithmId, subjectDN, keyPair.getPublic(), criAttributes, privateKey);

		// For tokens the file name stays null and store commits without a stream. For files,
		// container "/keys" with sha256WithRSA and key id "ab12" gives "/keys/RSA256_ab12" plus
		// the extension chosen from storageName.
		String keyStoreAbsoluteFileName = null;
        if( !storage.isToken() ) {
        	keyStoreAbsoluteFileName = getKeyStoreAbsoluteFileName(storage.name(), container, signatureAlgorithmId, keyId);
        }
		store(keyStoreAbsoluteFileName, keyStore, password);
        return csr;
    }


    /**
     * Installs an issued certificate and returns where it went: the path of the key store file,
     * possibly renamed, for file storages, or the reader name for tokens. The keystore OID in the
     * certificate, when present, must name this storage. A file is chosen by looking in the
     * container directory for a store that already holds the certificate's key-id alias.
     */
    public static String setX509Certificate(Storage storage, String container, char[] password, X509Certificate  x509Certificate, final Provider provider) throws CertificateException, NoSuchProviderException, IOException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {

    	boolean needsToBeRenamed = false;
    	String result = null;

    	// The alias is the key id X509Util derives from the certificate; the file search below
    	// needs a store that already holds this alias.
    	String alias = X509Util.getKeyId(x509Certificate);

    	DERObjectIdentifier keystoreOid;
    	// A certificate without the keystore extension skips this check; with the extension,
    	// Storage.getByOid must return exactly this storage.
    	if( (keystoreOid = X509Util.getKeystoreOid(x509Certificate)) != null ) {
    		if( storage != Storage.getByOid(keystoreOid.getId()) )
    			throw new ProviderUtilException(ProviderUtilExceptionCode.UNSUITED_STORAGE, "Хранилище ключей не соответствует хранилищу указанному в расширении сертификата.");
    	}

    	if( !storage.isToken() ) {

    		// Here container is a directory; the path of the matching file replaces it as the
    		// store location for the rest of the method.
    		result = getSuitableKeySoreFilePath(storage, container, alias, password, provider);
    		Set<KNCACertificateType> types = null;
			try {
	    		types = X509Util.getKNCACertificateType(x509Certificate);
			} catch (ProviderUtilException e) {
                if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                    throw e;
                }
            }
    		
    		// Example: an AUTHENTICATION certificate signed with sha256WithRSA is marked for
    		// renaming, while the same type signed with the GOST 2015 512 OID is not.
    		if( null != types && types.contains(KNCACertificateType.AUTHENTICATION) && !x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
    			needsToBeRenamed = true;
    		}

    	} else {
    		result = container;
    	}
    	KeyStore keyStore = getKeyStore(storage, result, password, provider);
    	try {
			// When the provider's cause is INAPPROPRIATE_CERT, the store holds no public key that
			// matches this certificate, and the error is translated; any other failure is rethrown
			// as is.
			keyStore.setCertificateEntry(alias, x509Certificate);
		} catch (KeyStoreException e) {
			if( e.getCause() instanceof KalkanException ) {
				KalkanException ke = (KalkanException) e.getCause();
				if( ke.getErrorCode().equals(PCSCCode.INAPPROPRIATE_CERT) ) {
	    			throw new ProviderUtilException(ProviderUtilExceptionCode.INAPPROPRIATE_CERT, "Хранилище ключей не содержит открытый ключ, который соответствует сертификату для установки.", ke);
				}
			}
			throw e;
		}
    	// The store is saved before the rename, so the rename moves a file that already contains
    	// the certificate.
    	store(result, keyStore, password);

    	if( needsToBeRenamed ) {
    		String newName = getAUTHFilePath(result);
			// If renameTo fails, the old path is returned. A name that already starts with AUTH_
			// or auth_ maps to its own absolute path.
			if( new File(result).renameTo(new File(newName)) )
				result = newName;
    	}

    	return result;
    }

    public static void changePassword(Storage storage, String container, char[] oldPassword, char[] newPassword, final Provider provider) throws ProviderUtilException, KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // Password rules are checked first, so an invalid new password fails before the old one is
        // ever tried.
        validatePasswordPattern(storage, String.valueOf(newPassword));
        
        // Loading with the old password verifies it, with errors translated as in getKeyStore.
        KeyStore keyStore = getKeyStore(storage, container, oldPassword, provider);

        if (!storage.isToken()) {
        	// This opens the file a second time. Every entry must have a certificate, and a store
        	// with no entries is refused as well.
        	Map<String, KeyStoreEntry> aliasCertMap = getKeyStoreEntries(storage, container, null, oldPassword, provider);
        	if( aliasCertMap != null && !aliasCertMap.isEmpty() ) {
        		for( String alias : aliasCertMap.keySet() ) {
        			if( null == aliasCertMap.get(alias).getCertificate() ) {
        				throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT, "Для данного типа носителя невозможно сменить пароль до установки соответствующего сертификата.");
        			}
        		}
        		// The file is rewritten in place at the container path under the new password.
        		store(container, keyStore, newPassword);
        		keyStore = null;
        	} else {
        		throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT, "Для данного типа носителя невозможно сменить пароль до установки соответствующего сертификата.");
        	}
        } else {
        	// For tokens the new PIN is passed to the provider through store with a null stream.
        	keyStore.store(null, newPassword);
        	keyStore = null;
        }
    }

    public static void deleteEntry(Storage storage, String container, char[] password, String alias, final Provider provider) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, ProviderUtilException, IOException {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        // A token deletion is committed with a null stream and password. A JKS file is rewritten
        // at the container path with the same password. PKCS12 and every other storage are
        // refused.
        if (storage.isToken()) {
            keyStore.deleteEntry(alias);
            keyStore.store(null, null);
        } else if (Storage.JKS.getName().equals(storage.getName())) {
            keyStore.deleteEntry(alias);
            try( FileOutputStream outputStream = new FileOutputStream(container) ) {
                keyStore.store(outputStream, password);
            }
        } else {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
        }
    }

	/**
	 * Probes the reader by creating a token of the storage's type. On success it prints the token
	 * id and removes the token from the dispatcher, so the probe leaves no token registered. Any
	 * KalkanException means the card is not of this type.
	 */
	private static boolean isSpecifiedToken(String tName, Storage storage) {
		try {
			AKToken at = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), tName, null);
			System.out.println("tokenid: " + at.getTokenId());
			TokenDispatcher.INSTANCE.removeToken(at);
			return true;
		} catch (KalkanException e) {
			return false;
		}
	}

	/**
	 * For tokens no file is read: the reader name itself is turned into the input stream for load.
	 * For files a null container calls the one-argument load with null, which sets up an empty
	 * store; otherwise the file is read and closed.
	 */
	private static void loadKeyStore(Storage storage, String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, IOException, CertificateException {
		if( storage.isToken() ) {
			keyStore.load(Streams.fromString(container), password);
		} else {
			if (null == container) {
				keyStore.load(null);
			} else {
				try( FileInputStream inputStream = new FileInputStream(container) ) {
					keyStore.load(inputStream, password);
				}
			}
		}
	}

	/**
	 * The branch depends on the store's own type. PKCS12 and JKS stores are written to the
	 * container path, and FileOutputStream truncates any existing file first. Any other type is
	 * committed with store(null, null).
	 */
	private static void store(String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException {
		if( keyStore.getType().equals(Storage.PKCS12.getName()) || keyStore.getType().equals(Storage.JKS.getName()) ) {
			try( FileOutputStream outputStream = new FileOutputStream(container) ) {
				keyStore.store(outputStream, password);
			}
		} else {
			keyStore.store(null, null);
		}
	}

	/**
	 * Builds a path from an algorithm prefix, the key id and an extension. Example: container
	 * "/keys" (separator '/') has its last separator at index 0, which is less than 4, so one is
	 * added: "/keys/GOST512_ab12". A container already ending in the separator gets no second one.
	 * storageName equal to Storage.PKCS12.getName() gives .p12; anything else gives .jks.
	 */
	private static String getKeyStoreAbsoluteFileName(String storageName, String container, String signatureAlgorithmId, String keyId) throws ProviderUtilException {
		
		String keyStoreAbsoluteFileName = "";
		
    	if(signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
    		keyStoreAbsoluteFileName = "RSA_";
    	} else if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
			keyStoreAbsoluteFileName = "RSA256_";
		} else if (signatureAlgorithmId.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
			keyStoreAbsoluteFileName = "GOSTGT_";
		} else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
			keyStoreAbsoluteFileName = "GOSTKNCA_";
		} else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
			keyStoreAbsoluteFileName = "GOST512_";
		} else throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);

		keyStoreAbsoluteFileName += keyId;
		if( container.lastIndexOf(File.separatorChar) < container.length() -1 ) {
			keyStoreAbsoluteFileName = container + File.separatorChar + keyStoreAbsoluteFileName;
		} else {
			keyStoreAbsoluteFileName = container + keyStoreAbsoluteFileName;
		}

		if( storageName.equals(Storage.PKCS12.getName()) ) {
			keyStoreAbsoluteFileName += DOT + P12_EXTENSION;
		} else {
			keyStoreAbsoluteFileName += DOT + JKS_EXTENSION;
		}
		return keyStoreAbsoluteFileName;
	}

	/**
	 * Генерация случайного идентификатора ключа без нулевых байтов.
	 */
	private static String genKeyId() {
		// All 12 bytes are drawn again until none is zero: a zero byte sets hasZero and restarts
		// the draw, and a full pass without zeros ends the loop. The result is 24 hex characters.
		SecureRandom sr = new SecureRandom();
		//96 bit
		byte[] rnd = new byte[12];
		boolean hasZero = true;
		while( hasZero ) {
			sr.nextBytes(rnd);
			for( int j = 0; j < rnd.length; j++ ) {
				if( rnd[j] == 0 ) {
					hasZero = true;
					break;
				}
				hasZero = false;
			}
		}
		return Hex.encodeStr(rnd);
	}

    /**
     * The same five OIDs that getKeyStoreAbsoluteFileName maps to file prefixes, so an id that
     * passes validation always gets a prefix.
     */
    private static final Set<String> SIGNATURE_ALGORITHM_IDS = new HashSet<>();
    static {
        SIGNATURE_ALGORITHM_IDS.add(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId());
        SIGNATURE_ALGORITHM_IDS.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        SIGNATURE_ALGORITHM_IDS.add(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId());
        SIGNATURE_ALGORITHM_IDS.add(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId());
        SIGNATURE_ALGORITHM_IDS.add(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId());
    }

    private static boolean validateSignatureAlgorithmId(String signatureAlgorithmId) {
        return SIGNATURE_ALGORITHM_IDS.contains(signatureAlgorithmId);
    }

    /**
     * <div class="ru">
     * Проверяется: совпадение ИИНа, Фамилии, имени, отчества владельца ID-card и значений в subjectDN.
     * </div>
     * <div class="en">
     * Matching of personal data in subject DN to the personal data found on the ID-card is checked.
     * </div>
     */
    private static void validateKZIDCARDOwner(String container, X509Name subjectDN) throws ProviderUtilException, CertificateException, KalkanException {
        // Only the card values are upper-cased; DN values are compared as written, so a DN surname
        // in lower case never matches.
        String ownerIin = getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.IIN).toUpperCase();
        String ownerLastName = Optional.ofNullable(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.LASTNAME)).map(String::toUpperCase).orElse(null);
        String ownerFirstName = Optional.ofNullable(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.FIRSTNAME)).map(String::toUpperCase).orElse(null);
        String ownerMiddleName = Optional.ofNullable(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.MIDDLENAME)).map(String::toUpperCase).orElse(null);

        // The first three characters of SERIALNUMBER are dropped, so "IIN123456789012" is compared
        // as "123456789012".
        String subjectIin = Optional.ofNullable(X509Util.getRdn(subjectDN, X509Name.SERIALNUMBER, 0)).map(s -> s.substring(3)).orElse(null);
        String subjectCommonName = X509Util.getRdn(subjectDN, X509Name.CN, 0);
        String subjectLastName = X509Util.getRdn(subjectDN, X509Name.SURNAME, 0);
        // The first name is the CN with the surname removed once and trimmed; for CN "AAA BBB" and
        // surname "AAA" it is "BBB". Pattern.quote keeps the surname literal in the regex. When
        // the CN equals the surname, the empty result becomes null and that check is skipped.
        String subjectFirstName = (subjectCommonName != null) && (subjectLastName != null) ? subjectCommonName.replaceFirst(Pattern.quote(subjectLastName), "").trim() : null;
        subjectFirstName = subjectFirstName != null && subjectFirstName.isEmpty() ? null : subjectFirstName;
        String subjectMiddleName = X509Util.getRdn(subjectDN, X509Name.G, 0);

        // The IIN must always match. A name field is checked only when the DN has it, and the card
        // must then hold the same value.
        if (subjectIin == null || !subjectIin.equals(ownerIin)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "ИИН владельца удостоверение личности и ИИН заявителя не совпадают");
        } else {
            if (subjectLastName != null && (ownerLastName == null || !subjectLastName.equals(ownerLastName))) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Фамилия владельца удостоверение личности и фамилия заявителя не совпадают");
            }
            if (subjectFirstName != null && (ownerFirstName == null || !subjectFirstName.equals(ownerFirstName))) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Имя владельца удостоверение личности и имя заявителя не совпадают");
            }
            if (subjectMiddleName != null && (ownerMiddleName == null || !subjectMiddleName.equals(ownerMiddleName))) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Отчество владельца удостоверение личности и отчество заявителя не совпадают");
            }
        }
    }

    /**
     * Limits by storage: 32 characters for KAZTOKEN, ETOKEN_72K, AKEY, PKCS12 and JKS, and 10 for
     * ETOKEN_5110 and JACARTA, so an 11-character JACARTA password fails. PKCS12 needs 6 to 32
     * allowed characters with at least one digit and one Latin letter, so "abc123" passes and
     * "abcdef" fails. Other storages only need every character to come from the allowed set.
     * KZIDCARD and any unlisted storage are refused.
     */
    private static void validatePasswordPattern(Storage storage, String newPassword) throws ProviderUtilException {
		if( null == newPassword || newPassword != null && newPassword.isEmpty()) throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN, "Пустой пароль не допускается.");
		int maxLength;
		switch (storage) {
			case KAZTOKEN:
			case ETOKEN_72K:
			case AKEY: {
				maxLength = 32;
				break;
			}
			case ETOKEN_5110:
			case JACARTA: {
				maxLength = 10;
				break;
			}
			case PKCS12: {
				maxLength = 32;
				break;
			}
			case JKS : {
				maxLength = 32;
				break;
			}
			default:
				throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION, "Невозможно сменить пароль для указанного носителя ключей.");
		}
		Matcher matcher = null;
		if( storage == Storage.PKCS12 )
			matcher = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z])[0-9a-z.?A-Z#$^+=!*()@%&_-]{6,32}$").matcher(newPassword);
		else
			matcher =  Pattern.compile("[0-9a-z.?A-Z#$^+=!*()@%&_-]*$").matcher(newPassword);
		if( newPassword.length() > maxLength || !matcher.matches() ) throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN, new StringBuilder("Пароль должен содержать латинские буквы, а также цифры. Максимальная длина для указанного носителя ключей - ").append(maxLength).append(" символов.").toString());
	}

	/**
	 * Scans only the files directly inside the container directory; a null listing counts as
	 * empty. Each .p12 or .jks file, with the extension matched case-insensitively, is opened as
	 * the given storage's type whatever its extension. Wrong-password files, other
	 * ProviderUtilException cases that leave keyStore null, and IOExceptions are all skipped. The
	 * first file holding the alias wins, in listFiles order. If none holds it,
	 * KEYSTORE_FILE_NOT_FOUND names the directory and the alias.
	 */
	private static String getSuitableKeySoreFilePath(Storage storage, String container, String alias, char[] password, final Provider provider) throws KeyStoreException, NoSuchProviderException, ProviderUtilException, NoSuchAlgorithmException, CertificateException {
		if( null != container ) {
			File[] listFile = Optional.ofNullable(new File(container).listFiles()).orElse(new File[0]);
			for (File f : listFile) {
	            String fileName = f.getName();
	            String extension = "";
	            int dotLastIndex = fileName.lastIndexOf('.');
	            // A dot at index 0, as in ".p12", is not treated as an extension, so such a file
	            // is ignored.
	            if( dotLastIndex > 0 ) {
	                extension = fileName.substring(dotLastIndex + 1);
	            }
	            if( extension.equalsIgnoreCase(P12_EXTENSION) || extension.equalsIgnoreCase(JKS_EXTENSION) ) {
	            	try {
	            		KeyStore keyStore = null;
	            		try {
	            			keyStore = getKeyStore(storage, f.getAbsolutePath(), password, provider);
	            		} catch( ProviderUtilException e ) {
	            			if( e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD) )
	            				continue;
	            		}
	            		if( null != keyStore && keyStore.containsAlias(alias) ) {
	                		return f.getAbsolutePath();
	                	}
	            	} catch (IOException e) {
	            	}
	            }
			}
		}
		throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, new StringBuilder("По указанному пути \"").append(container).append("\" отсутствует файл, предназначенный для хранения ключей с алиасом - ").append(alias).append(".").toString());
	}

	private static String getAUTHFilePath(String container) {
		File f = new File(container);
		// Only the exact prefixes AUTH_ and auth_ are recognized. Example: "/keys/RSA256_ab12.p12"
		// becomes "/keys/AUTH_RSA256_ab12.p12".
		if( f.getName().startsWith("AUTH_") || f.getName().startsWith("auth_") ) {
			return f.getAbsolutePath();
		} else {
			return new StringBuilder(String.valueOf(f.getParent())).append(File.separator).append("AUTH_").append(f.getName()).toString();
		}
	}

    /**
     * Метод для инициализации списка корневых сертификатов
     */
    public static List<X509Certificate> getDefaultCACerts() {
        // A failed load is only logged and leaves the cache null, so the next call tries again. A
        // missing resource gives a null stream; load then sets up an empty store, so an empty list
        // is cached.
        if (defaultCACerts == null) {
            try {
                List<X509Certificate> caCerts = new ArrayList<>();
                
                KeyStore keyStore = KeyStore.getInstance("JKS", "KALKAN");
                try (InputStream in = PKIXUtil.class.getResourceAsStream(CA_CERTS_STORE)) {
                    keyStore.load(in, "knca".toCharArray());
                }

                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // Each alias adds whatever certificate getCertificate returns for it.
                    caCerts.add((X509Certificate) keyStore.getCertificate(aliases.nextElement()));
                }

                defaultCACerts = Collections.unmodifiableList(caCerts);
            } catch (Exception e) {
                log.error("Could not fetch CA certificates!");
            }
        }
        return defaultCACerts;
    }

    /**
     * Works only with a token already registered in TokenDispatcher; otherwise it returns an empty
     * map. Aliases starting with "RSA" get an RSA public key and those starting with "GOST" get a
     * GOST512 key, and any other alias is ignored. Each key id uses the same createKeyId and hex
     * encoding as keyId in genKeyPairAndGetCSR, so omittedKeyIds is compared with values of the
     * same form.
     */
    private static Map<String, String> obtainKzIdCardAliases(String terminalName) throws KalkanException {
        log.debug("Obtaining keyIds for {}...", terminalName);

        final Map<String, String> aliasToSubjKeyId = new TreeMap<>();

        AKToken token = TokenDispatcher.INSTANCE.getToken(terminalName);
        if (token == null) {
            return aliasToSubjKeyId;
        }

        token.getAliases().entrySet().stream()            
        .forEach((e) -> {
            try {
                if (e.getKey().startsWith("RSA")) {
                    byte[] rawPublicKey = token.getPublicKey("RSA", e.getValue());
                    PublicKey publicKey = AKPublicKeyUtil.generatePublic("RSA", rawPublicKey);
                    aliasToSubjKeyId.put(e.getKey(), Hex.encodeStr(KALKANUtils.createKeyId(publicKey)));
                } else if (e.getKey().startsWith("GOST")) {
                    byte[] rawPublicKey = token.getPublicKey("GOST512", e.getValue());
                    PublicKey publicKey = AKPublicKeyUtil.generatePublic("GOST512", rawPublicKey);
                    aliasToSubjKeyId.put(e.getKey(), Hex.encodeStr(KALKANUtils.createKeyId(publicKey)));
                }
            } catch (KalkanException ex) {
                // An alias whose public key cannot be read is logged and left out of the map, so
                // it can never be chosen as a slot.
                log.error("Obtaining a public key for {} failed.", e);
            }
        });

        log.debug("Aliases: {}", aliasToSubjKeyId);
        return aliasToSubjKeyId;
    }
}
