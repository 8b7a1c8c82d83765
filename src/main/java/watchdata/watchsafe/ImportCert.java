/*
 * Lets the user pick a certificate file and writes its contents into a PKCS#11 token as
 * certificate and RSA key objects. DownloadCert chooses the file and password, checks the token's
 * free public memory and calls OnDownload. It then turns the status left in m_nRel into a message.
 * OnDownload reads the file through CertUtil by type and skips entries whose public key already
 * appears in the object list passed to the constructor. It keeps a counter under the limit of 15
 * and calls OnDownLoadByTemplate, which builds the attribute templates and creates the objects in
 * the logged-in session. DownloadCert has to run first, because it stores the token, path and
 * password that the private methods read.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;
import com.watchdata.util.CertUtil;
import com.watchdata.util.FileType;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JOptionPane;

import watchdata.pkcs.pkcs11.Objects.P11Object;
import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.Function;

public class ImportCert implements LanguageChangeListener
{
	private String m_getfiletitle		= null;
	private String m_getpasswordtitle	= null;
	/**
	 * Set by DownloadCert and read by OnDownload when it opens the file through CertUtil;
	 * m_password is only assigned for .pfx and .p12 files.
	 */
	protected String m_certpath			= null;
	protected String m_password			= null;
	/**
	 * Token whose session every lookup and write uses; assigned at the start of DownloadCert, so
	 * the private methods depend on that call having run.
	 */
	private P11Token m_p11token			= null;
	/**
	 * CKA_ID text of an existing RSA public key with the same modulus, found by CmpPubKeyModulus
	 * and given to a certificate written on its own so it shares that key's ID.
	 */
	private String m_strCKAID				= null;
	private ResourceManager rm 			= ResourceManager.getInstance();
	/**
	 * During a .p7b import these two limit the warning dialog in OnDownLoadByTemplate to the
	 * chain's first entry; outside a chain import the warning shows on every write.
	 */
	private boolean m_bP7bImporting = false;
	private boolean m_bP7bFirst = false;
	/**
	 * Result of the last import step: 0 written, 1 write failed or no user logged in, 2 nothing
	 * written by choice, 3 exception. It is -1 until a step sets it. DownloadCert reads it to pick
	 * the message.
	 */
	private int m_nRel = -1;
	/**
	 * Certificate counter compared with 15; it is raised before each limit check, so the check is
	 * against the count after the import.
	 */
	private int m_nCertCount = 0;
	private int m_nbincert = 0;
	/**
	 * Token objects scanned by the duplicate check; X509PublicKeyCertificate and X509Certificate
	 * entries are compared, and any other kind is passed over.
	 */
	private Vector m_vX509 = null;
	private WatchSAFE m_ws = null;
	@Override
	public void updateResource()
	{
	}
	/**
	 * Reports whether the certificate's public key matches an entry of m_vX509. Token entries are
	 * first decoded from their stored value bytes and match on equal public keys or equal
	 * certificates; X509Certificate entries match on the public key only. A null list gives false.
	 * An exception stops the scan and keeps the result found so far. The message shows only for a
	 * match with bIsShow set, and chain imports pass false.
	 */
	private boolean CheckCertInToken(X509Certificate userCertificate, boolean bIsShow)
	{
		boolean bIsExists = false;
		
		try
		{
			PublicKey currentpubkey = userCertificate.getPublicKey();
			if ( m_vX509 != null )
			{
				for ( int i = 0; i < m_vX509.size(); i++ )
				{
					if (m_vX509.get(i) instanceof X509PublicKeyCertificate)
					{
						X509PublicKeyCertificate certintoken = (X509PublicKeyCertificate)m_vX509.get(i);
						
						byte[] encodedCertificate = certintoken.getValue().getByteArrayValue();
						CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X.509");
				
						X509Certificate x509 = (X509Certificate)x509CertificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
						
						if ( x509.getPublicKey().equals(currentpubkey) || x509.equals(userCertificate) )
						{
							bIsExists = true;
							break;
						}
					}	
					else if (m_vX509.get(i) instanceof X509Certificate )
					{
						if ( ((X509Certificate)m_vX509.get(i)).getPublicKey().equals(currentpubkey) )
						{
							bIsExists = true;
							break;
						}
					}
				}
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		if ( bIsExists && bIsShow )
		{
			JOptionPane.showMessageDialog(m_ws, 
					rm.getString("err.existcert"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
		}
		return bIsExists;
	}
	/**
	 * The counts and the list of token objects come from the caller; m_nCertCount is the count the
	 * limit of 15 is checked against.
	 */
	ImportCert (WatchSAFE ws, int nCertCount, int nbincert, Vector vX509)
	{
		m_ws = ws;
		m_nCertCount = nCertCount;
		m_nbincert = nbincert;
		m_vX509 = vX509;
	}
	/**
	 * Sets two vendor-defined attributes on the session: the certificate's DER encoding and a
	 * fresh random UUID string. Success sets m_nRel to 0 and an exception sets 1. With no user
	 * logged in nothing is sent and m_nRel keeps its previous value.
	 */
	private void ImportCertByBinData(X509Certificate userCertificate)
	{
		CK_ATTRIBUTE [] pTemplate		= new CK_ATTRIBUTE [2];
		UUID	uuid = UUID.randomUUID();
		pTemplate[0] = new CK_ATTRIBUTE();
		pTemplate[1] = new CK_ATTRIBUTE();
		String strUUID	= uuid.toString();
		// vendor-defined attribute types
		pTemplate[0].type = new Long(2147483688L);
		pTemplate[1].type = new Long(2147483692L);
		pTemplate[1].pValue = strUUID.getBytes();
		try
		{
			pTemplate[0].pValue = userCertificate.getEncoded();
			if ( m_p11token.getP11Session().isUserLogin() )
			{
				m_p11token.getP11Session().setAttributeValues(pTemplate);
				m_nRel = 0;
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			m_nRel = 1;
		}
		
	}
	
	/**
	 * Looks for one RSA public key object with this key's modulus, using CKA_CLASS 0 =
	 * CKO_PUBLIC_KEY 2, CKA_KEY_TYPE 256 = CKK_RSA 0 and CKA_MODULUS 288. It returns false only
	 * when the search runs and finds nothing. It returns true on a hit, when findObjectsInit
	 * reports false, and on an exception. The key must be RSA, since the cast comes before the try
	 * block.
	 */
	private boolean CmpPubKeyModulus(PublicKey pubkey)
	{
		CK_ATTRIBUTE[] pTemplatepub = null;

		int i =0;
		pTemplatepub = new CK_ATTRIBUTE[3];
		for ( i = 0; i < 3; i++ )
		{
			pTemplatepub[i] = new CK_ATTRIBUTE();
		}
		pTemplatepub[0].type = new Long(0L);
		pTemplatepub[1].type = new Long(256L);
		pTemplatepub[2].type = new Long(288L);
		
		pTemplatepub[0].pValue = new Long(2L);
		pTemplatepub[1].pValue = new Long(0L);
		pTemplatepub[2].pValue = Function.unsignedBigIntergerToByteArray(((RSAPublicKey)pubkey).getModulus());
		CK_ATTRIBUTE[] pTemplateID = new CK_ATTRIBUTE[1];

		pTemplateID[0] = new CK_ATTRIBUTE();
		// CKA_ID (258) with no value set; after getAttributeValue its pValue is read as bytes.
		pTemplateID[0].type = new Long(258L);

		
		try
		{
			if ( !m_p11token.getP11Session().findObjectsInit(pTemplatepub) )
			{
				return true;
			}
			
			P11Object[] objs = m_p11token.getP11Session().findObjects(1);
			
			// The search is closed whether or not a match came back.
			m_p11token.getP11Session().findObjectsFinal();
			
			if ( objs.length > 0 && objs[0] != null )
			{
				m_p11token.getP11Session().getAttributeValue(objs[0].getObjectHandle(), pTemplateID);
				// Decoded with the platform charset; OnDownLoadByTemplate turns it back into bytes
				// the same way. An empty ID leaves m_strCKAID at its previous value.
				String strValue = new String((byte[])pTemplateID[0].pValue);
				
				if( strValue.length() != 0 )
					m_strCKAID = strValue;
				
			}
			else
			{
				return false;
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return true;
	}

	
	// Attribute types and values are PKCS#11 numeric codes
	private boolean OnDownLoadByTemplate(PublicKey pubkey, PrivateKey prikey, X509Certificate userCertificate, boolean bisPfx)
	{
		// Three call shapes reach here: private and public key with certificate from a PFX; a
		// public key without private key for chain entries and for a CER with no matching key; and
		// a certificate alone for a CER whose key is already on the token. Returns true when
		// objects were created, and m_nRel mirrors the result.
		boolean bSuccessed		= true;
		CK_ATTRIBUTE[] pTemplatepub;
		CK_ATTRIBUTE[] pTemplateprikey;
		CK_ATTRIBUTE[] pTemplatecert;
		boolean bIs1024 = true;
		
		int i = 0;

		try
		{
			UUID uuid 			= UUID.randomUUID();
			String strUUID 		= uuid.toString();
			// A second random UUID becomes CKA_LABEL (3) on every object written, separate from
			// the UUID used as CKA_ID.
			UUID uuidLabel 			= UUID.randomUUID();
			
			
			// With a public key but no private key, the ID of all three objects written ends in
			// "invalid".
			if ( ( userCertificate != null ) && ( pubkey != null && prikey == null ) )
			{
				strUUID	+= "invalid";
			}
			
			String strLabelUUID		= uuidLabel.toString();
			// The certificate-only write passes no public key; the key templates, which it does
			// not write, are then built from the certificate's own key.
			RSAPublicKey rsapubkey = (RSAPublicKey)(pubkey != null ? pubkey : userCertificate.getPublicKey());
			// Indexes follow the X.509 key usage bits; only 2 keyEncipherment, 3 dataEncipherment
			// and 5 keyCertSign are read below.
			boolean[] KeyUsage = userCertificate.getKeyUsage();
			// A certificate without the key usage extension may be used for everything.
			if ( KeyUsage == null )
			{
				KeyUsage = new boolean[9];
				java.util.Arrays.fill(KeyUsage, true);
			}
			
			pTemplateprikey = null;
			// CKO_PUBLIC_KEY of type CKK_RSA, with CKA_WRAP 262, CKA_ENCRYPT 260 and CKA_VERIFY
			// 266 true, the modulus, the exponent (290), the shared ID and label, CKA_TOKEN 1 and
			// CKA_MODULUS_BITS 289.
			pTemplatepub = new CK_ATTRIBUTE[11];
			for ( i = 0; i < 11; i++ )
			{
				pTemplatepub[i] = new CK_ATTRIBUTE();
			}
			pTemplatepub[0].type 	= new Long(0L);
			pTemplatepub[1].type 	= new Long(256L);
			pTemplatepub[2].type 	= new Long(262L);
			pTemplatepub[3].type 	= new Long(288L);
			pTemplatepub[4].type 	= new Long(290L);
			pTemplatepub[5].type 	= new Long(260L);
			pTemplatepub[6].type 	= new Long(266L);
			pTemplatepub[7].type 	= new Long(258L);
			pTemplatepub[8].type 	= new Long(3L);
			pTemplatepub[9].type 	= new Long(1L);
			pTemplatepub[10].type 	= new Long(289L);
			
			pTemplatepub[0].pValue = new Long(2L);
			pTemplatepub[1].pValue = new Long(0L);
			pTemplatepub[2].pValue = new Boolean(Boolean.TRUE.booleanValue());
			pTemplatepub[3].pValue = Function.unsignedBigIntergerToByteArray(rsapubkey.getModulus());
			// The size is read from the converted modulus length: 128 bytes gives 1024 bits and
			// 256 bytes gives 2048. Any other length leaves CKA_MODULUS_BITS without a value and
			// bIs1024 false.
			int nLen = Function.unsignedBigIntergerToByteArray(rsapubkey.getModulus()).length;
			
			if ( nLen == 128 )
			{
				bIs1024 = true;
				pTemplatepub[10].pValue = new Long(1024L);
			}
			else if ( nLen == 256 )
			{
				bIs1024 = false;
				pTemplatepub[10].pValue = new Long(2048L);
			}
			else
			{
				bIs1024 = false;
			}
			pTemplatepub[4].pValue = Function.unsignedBigIntergerToByteArray(rsapubkey.getPublicExponent());
			pTemplatepub[5].pValue = new Boolean(Boolean.TRUE.booleanValue());
			pTemplatepub[6].pValue = new Boolean(Boolean.TRUE.booleanValue());
			pTemplatepub[7].pValue = strUUID.getBytes();
			pTemplatepub[8].pValue = strLabelUUID.getBytes();
			pTemplatepub[9].pValue = new Boolean(Boolean.TRUE.booleanValue());
			
			if ( ( userCertificate != null ) && ( pubkey != null && prikey == null ) )
			{
				pTemplatepub[7].pValue = strUUID.getBytes();
			}
			
			// 17 slots, plus an 18th of type 2049 when no private key is given, which is then
			// filled with the bytes of "WD".
			int nCount = 17;
			if ( prikey == null )
				nCount++;
				
			pTemplateprikey = new CK_ATTRIBUTE[nCount];
			for ( i = 0; i < nCount; i++ )
			{
				pTemplateprikey[i] = new CK_ATTRIBUTE();
			}
			// CKO_PRIVATE_KEY 3 with CKA_UNWRAP 263, modulus, public exponent,
			// CKA_PRIVATE_EXPONENT 291, CKA_DECRYPT 261, CKA_SIGN 264, the CRT values 292 to 296,
			// then ID, label, CKA_TOKEN and CKA_PRIVATE 2.
			pTemplateprikey[0].type = new Long(0L);
			pTemplateprikey[1].type = new Long(256L);
			pTemplateprikey[2].type = new Long(263L);
			pTemplateprikey[3].type = new Long(288L);
			pTemplateprikey[4].type = new Long(290L);
			pTemplateprikey[5].type = new Long(291L);
			pTemplateprikey[6].type = new Long(261L);
			pTemplateprikey[7].type = new Long(264L);
			pTemplateprikey[8].type = new Long(292L);
			pTemplateprikey[9].type = new Long(293L);
			pTemplateprikey[10].type = new Long(294L);
			pTemplateprikey[11].type = new Long(295L);
			pTemplateprikey[12].type = new Long(296L);
			pTemplateprikey[13].type = new Long(258L);
			pTemplateprikey[14].type = new Long(3L);
			pTemplateprikey[15].type = new Long(1L);
			pTemplateprikey[16].type = new Long(2L);
			if ( prikey == null )
				pTemplateprikey[17].type = new Long(2049L);
			
			pTemplateprikey[0].pValue = new Long(3L);
			pTemplateprikey[1].pValue = new Long(0L);
			pTemplateprikey[4].pValue = Function.unsignedBigIntergerToByteArray(rsapubkey.getPublicExponent());
			pTemplateprikey[5].pValue = null;
			// KeyUsage can no longer be null here, so prikey alone picks the branch.
			if ( prikey != null && KeyUsage != null )
			{
				// Unwrap follows bit 2. Decrypt and sign below are each set when bit 3 or bit 5 is
				// set, so a usage of bits 0 and 2 gives unwrap only.
				if ( KeyUsage[2] )
				{
					pTemplateprikey[2].pValue = new Boolean(Boolean.TRUE.booleanValue());
				}
				else
					pTemplateprikey[2].pValue = new Boolean(Boolean.FALSE.booleanValue());
				RSAPrivateKey rsaprivatekey = (RSAPrivateKey)prikey;
				
				pTemplateprikey[3].pValue = Function.unsignedBigIntergerToByteArray(rsaprivatekey.getModulus());
				
				if ( KeyUsage[3] || KeyUsage[5] )
				{
					pTemplateprikey[6].pValue = new Boolean(Boolean.TRUE.booleanValue());
				}
				else
					pTemplateprikey[6].pValue = new Boolean(Boolean.FALSE.booleanValue());
				if ( KeyUsage[5] || KeyUsage[3] )
				{
					pTemplateprikey[7].pValue = new Boolean(Boolean.TRUE.booleanValue());
				}
				else
					pTemplateprikey[7].pValue = new Boolean(Boolean.FALSE.booleanValue());
				// A CRT key supplies p, q, both CRT exponents and the coefficient, while any other
				// RSA private key leaves all five null. The private exponent slot stays null in
				// both cases.
				if (rsaprivatekey instanceof RSAPrivateCrtKey) 
				{
					RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)rsaprivatekey;
					
					pTemplateprikey[8].pValue = Function.unsignedBigIntergerToByteArray(crtKey.getPrimeP());
					pTemplateprikey[9].pValue = Function.unsignedBigIntergerToByteArray(crtKey.getPrimeQ());
					pTemplateprikey[10].pValue = Function.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentP());
					pTemplateprikey[11].pValue = Function.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentQ());
					pTemplateprikey[12].pValue = Function.unsignedBigIntergerToByteArray(crtKey.getCrtCoefficient());
				}
				else
				{
					pTemplateprikey[8].pValue = null;
					pTemplateprikey[9].pValue = null;
					pTemplateprikey[10].pValue = null;
					pTemplateprikey[11].pValue = null;
					pTemplateprikey[12].pValue = null;
				}
			}
			else
			{
				// Without a private key the object gets no usage flags and a random modulus of up
				// to 1024 bits when bIs1024, otherwise up to 2048 bits, which includes moduli of
				// other sizes.
				pTemplateprikey[2].pValue = new Boolean(Boolean.FALSE.booleanValue());
				if ( bIs1024 )
				{
					pTemplateprikey[3].pValue =  Function.unsignedBigIntergerToByteArray(new BigInteger(1024, new Random()));
				}
				else
				{
					pTemplateprikey[3].pValue =  Function.unsignedBigIntergerToByteArray(new BigInteger(2048, new Random()));
				}
				pTemplateprikey[6].pValue = new Boolean(Boolean.FALSE.booleanValue());
				pTemplateprikey[7].pValue = new Boolean(Boolean.FALSE.booleanValue());
				pTemplateprikey[8].pValue = null;
				pTemplateprikey[9].pValue = null;
				pTemplateprikey[10].pValue = null;
				pTemplateprikey[11].pValue = null;
				pTemplateprikey[12].pValue = null;
				pTemplateprikey[17].pValue = "WD".getBytes();
			}
			// In the key paths the three templates share this ID and label, which ties the key
			// objects and the certificate together.
			pTemplateprikey[13].pValue = strUUID.getBytes();
			pTemplateprikey[14].pValue = strLabelUUID.getBytes();
			pTemplateprikey[15].pValue = new Boolean(Boolean.TRUE.booleanValue());
			if ( ( userCertificate != null ) && ( pubkey != null && prikey == null ) )
			{
				pTemplateprikey[13].pValue = strUUID.getBytes();
			}
			
			pTemplateprikey[16].pValue = new Boolean(Boolean.TRUE.booleanValue());
			// CKO_CERTIFICATE 1 with CKA_TOKEN, CKA_CERTIFICATE_TYPE 128 = CKC_X_509 0, ID, label,
			// CKA_VALUE 17 holding the DER certificate, CKA_ISSUER 129, CKA_SERIAL_NUMBER 130 and
			// CKA_SUBJECT 257.
			pTemplatecert = new CK_ATTRIBUTE[10];
			for ( i = 0; i < 10; i++ )
			{
				pTemplatecert[i] = new CK_ATTRIBUTE();
			}
				
			pTemplatecert[0].type = new Long(0L);
			pTemplatecert[1].type = new Long(1L);
			pTemplatecert[2].type = new Long(128L);
			pTemplatecert[3].type = new Long(258L);
			pTemplatecert[4].type = new Long(3L);
			pTemplatecert[5].type = new Long(1L);
			pTemplatecert[6].type = new Long(17L);
			pTemplatecert[7].type = new Long(129L);
			pTemplatecert[8].type = new Long(130L);
			pTemplatecert[9].type = new Long(257L);
			
			pTemplatecert[0].pValue = new Long(1L);
			pTemplatecert[1].pValue = new Boolean(Boolean.TRUE.booleanValue());
			pTemplatecert[2].pValue = new Long(0L);
			pTemplatecert[3].pValue = strUUID.getBytes();
			pTemplatecert[4].pValue = strLabelUUID.getBytes();
			pTemplatecert[5].pValue = new Boolean(Boolean.TRUE.booleanValue());
			pTemplatecert[6].pValue = userCertificate.getEncoded();
			pTemplatecert[7].pValue = userCertificate.getIssuerX500Principal().getEncoded();
			
			// A certificate written alone takes the ID of the key CmpPubKeyModulus found. A null
			// m_strCKAID throws here, and the catch reports 3.
			if ( ( userCertificate != null ) && ( pubkey == null && prikey == null ) )
			{
				pTemplatecert[3].pValue = m_strCKAID.getBytes();
			}
			// The serial goes in as a DER INTEGER: tag 2, one length byte, then the two's
			// complement bytes. A serial of 0x1234 gives 02 02 12 34, and one of 0x80 gives
			// 02 02 00 80. The short-form length byte covers serials only up to 127 bytes.
			byte[] bOrgSN = userCertificate.getSerialNumber().toByteArray();
			byte[] bSN = new byte[bOrgSN.length + 2];
			
			bSN[0] = 2;
			bSN[1] = (byte)(bOrgSN.length & 0xFF);
			for ( i = 0; i < bOrgSN.length; i++ )
			{
				bSN[2+i] = bOrgSN[i];
			}
			pTemplatecert[8].pValue = bSN;
			pTemplatecert[9].pValue = userCertificate.getSubjectX500Principal().getEncoded();
			
			if ( ( userCertificate != null ) && ( pubkey != null && prikey == null ) )
			{
				pTemplatecert[3].pValue = strUUID.getBytes();
			}
			
			// Nothing is created unless a user is logged in; otherwise the result is 1 with no
			// message here.
			if ( m_p11token.getP11Session().isUserLogin() )
			{
				long rv = 0;
				
				if ( !m_bP7bImporting || m_bP7bFirst )
				{
					JOptionPane.showMessageDialog(m_ws, rm.getString("msg.importcert.warning"), rm.getString("title.import"), JOptionPane.ERROR_MESSAGE);
				}
				
				// Both key paths create the private key first, then the public key, then the
				// certificate; a certificate-only call creates just the certificate.
				if ( prikey != null )
				{
					rv = m_p11token.getP11Session().createObject(pTemplateprikey);
					rv = m_p11token.getP11Session().createObject(pTemplatepub);
					rv = m_p11token.getP11Session().createObject(pTemplatecert);
				}
				else if ( pubkey != null )
				{
					rv = m_p11token.getP11Session().createObject(pTemplateprikey);
					rv = m_p11token.getP11Session().createObject(pTemplatepub);
					rv = m_p11token.getP11Session().createObject(pTemplatecert);
				}
				if ( prikey == null && pubkey == null && userCertificate != null )
				{
					rv = m_p11token.getP11Session().createObject(pTemplatecert);
				}
					
				// Only the last createObject result is checked, and zero is recorded as m_nRel 1
				// and returned as a failure.
				if ( 0 == rv )
				{
					m_nRel = 1;
					bSuccessed = false;
					return bSuccessed;
				}
				else
				{
					m_nRel = 0;
					return bSuccessed;
				}
				
			}
			else
			{
				m_nRel = 1;
				bSuccessed = false;
				return bSuccessed;
			}
		}
		catch ( Exception ex )
		{
			// Any exception, including one while building the templates, reports 3; objects
			// already created are not removed.
			bSuccessed = false;
			m_nRel = 3;
			ex.printStackTrace();
		}
		return bSuccessed;
	}

	/**
	 * Returns true only when OnDownload leaves m_nRel at 0. Results 1 and 3 show the import error
	 * and 2 shows nothing more. Any other value, such as -1 on a fresh instance, returns false
	 * with no message.
	 */
	public boolean DownloadCert(P11Token p11token)
	{
		m_p11token = p11token;
		boolean rv = false;
		FileType fileType = null;
		GetFile gf = new GetFile(m_ws, rm.getString("label.selectfile"), rm.getString("label.selectfile"));
		gf.setModal(true);
		m_certpath = gf.getPath();
		// A null path ends the import with false.
		if ( m_certpath == null ) return rv;

		// The type comes from the lower-case extension only. endsWith is case-sensitive, so
		// "A.CER" or any unknown extension returns false without a message.
		if ( m_certpath.endsWith(".cer")||m_certpath.endsWith(".der") )	{fileType = FileType.CER;}
		else if ( m_certpath.endsWith(".pfx")||m_certpath.endsWith(".p12") )	
		{
			fileType = FileType.PFX;
			GetPassword gp = new GetPassword(m_ws, rm.getString("title.getpwd"));
			char[] pwd = gp.getpassword();
			// Cancelling the password dialog returns false. The characters are kept as a String in
			// m_password for CertUtil.
			if(!gp.IsOK())
				return false;
			m_password = new String(pwd);
		}
		else if ( m_certpath.endsWith(".p7b") ) {fileType = FileType.P7B;}
		else return false;

		long lFreePublicMemory = p11token.getTokenInfo().ulFreePublicMemory;
		// The import needs at least 5120 bytes of free public token memory; below that a message
		// is shown and the file is never read.
		if ( lFreePublicMemory < 5120 ) {
			JOptionPane.showMessageDialog(m_ws, rm.getString("msg.certinvalid"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		OnDownload(fileType);
		
		if ( m_nRel == 0 )
		{
			JOptionPane.showMessageDialog(m_ws, rm.getString("msg.importcert.ok"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
			rv = true;
		}
		else if ( m_nRel == 1 || 3 == m_nRel )
		{
			rv = false;
			JOptionPane.showMessageDialog(m_ws, rm.getString("err.importcert"), rm.getString("title.import"), JOptionPane.ERROR_MESSAGE); 
		}
		else if ( m_nRel == 2 )
		{
			rv = false;
		}
		return rv;
	}
	/**
	 * Reads the file and imports by type, setting m_nRel. It returns true only when a CER file
	 * reaches OnDownLoadByTemplate, and false for every PFX and P7B import, including successful
	 * ones.
	 */
	private boolean OnDownload(FileType fileType)
	{	
		boolean bok = false;
		CertUtil certutil = null;
		PublicKey pubkey = null;
		PrivateKey prikey = null;
		X509Certificate userCertificate = null;
		X509Certificate[] CertificateChain = null;

		try {		
			certutil = new CertUtil(m_certpath, fileType, m_password);
			pubkey = certutil.getPublicKey();
			
			switch (fileType)
			{
			case PFX:
				prikey = certutil.getPrivateKey();
				userCertificate = certutil.getX509Certificate();
				pubkey = certutil.getPublicKey();
				// The counter rises before the checks, so with 15 already counted this file makes
				// 16 and is refused. The counter stays raised even when the file is refused.
				m_nCertCount++;
				// A duplicate gives 2 after CheckCertInToken's own message; a non-RSA private key
				// gives 2 with no message.
				if ( CheckCertInToken(userCertificate, true) )
				{
					m_nRel = 2;
					break;
				}
				else if ( !prikey.getAlgorithm().equals("RSA") )
				{
					m_nRel = 2;
					break;
				}
				else if ( pubkey != null && prikey != null && m_nCertCount <= 15 )
				{
					if ( OnDownLoadByTemplate(pubkey, prikey, userCertificate, true) )
					{
						m_nRel = 0;
					}
					else
					{
						m_nRel = 1;
					}
				}
				else {
					JOptionPane.showMessageDialog(m_ws, 
							rm.getString("err.importcertwillmaxcount"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
					m_nRel = 2;
				}
				break;				
			case P7B:
				userCertificate = certutil.getX509Certificate();
				CertificateChain = certutil.getX509CertificateChain();
				// The whole chain is counted up front. With 12 counted and 3 entries the counter
				// is 15 and each new entry is written; with 4 entries it is 16 and the loop writes
				// none.
				m_nCertCount += CertificateChain.length;
				
				int nFindCount = 0;
				// Stays true only while every entry written is written in full.
				boolean bWriteOK = true;
				m_bP7bImporting = true;
				m_bP7bFirst = true;
				for ( int i = 0; i < CertificateChain.length; i++ )
				{
					if ( i > 0 )
						m_bP7bFirst = false;
					if ( CheckCertInToken(CertificateChain[i], false) )
					{
						nFindCount++;
					}
					else
					{
						if ( m_nCertCount <= 15 )
						{
							bWriteOK &= OnDownLoadByTemplate(CertificateChain[i].getPublicKey(), null, CertificateChain[i], false);
						}
					}
				}
				m_bP7bImporting = false;
				m_bP7bFirst = false;
				// An empty chain gives nFindCount equal to its length 0, so the
				// existing-certificate message is shown and the result is 2.
				if ( nFindCount < CertificateChain.length && m_nCertCount <= 15 )
				{
					m_nRel = bWriteOK ? 0 : 1;
				}
				else if ( nFindCount == CertificateChain.length )
				{
					JOptionPane.showMessageDialog(m_ws, 
							rm.getString("err.existcert"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
					m_nRel = 2;
				}
				else if ( nFindCount < CertificateChain.length && m_nCertCount > 15 )
				{
					// This branch is reached only after the loop above wrote nothing. Leaving out the
					// entries already present gives the count after the import. Example: counter
					// 10 and a chain of 6 gives 16. If 2 entries are already present, 16 - 2 = 14,
					// so the remaining 4 are written here.
					if ( ( m_nCertCount - nFindCount ) <= 15 )
					{
						for ( int i = 0; i < CertificateChain.length; i++ )
						{
							if ( !CheckCertInToken(CertificateChain[i], false) )
								bWriteOK &= OnDownLoadByTemplate(CertificateChain[i].getPublicKey(), null, CertificateChain[i], false);
						}
						m_nRel = bWriteOK ? 0 : 1;
					}
					else
					{
						JOptionPane.showMessageDialog(m_ws, 
								rm.getString("err.importcertwillmaxcount"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
						m_nRel = 2;
					}
				}
				break;
				
			case CER:
				userCertificate = certutil.getX509Certificate();
				m_nCertCount++;
				// CheckCertInToken shows the existing-certificate message itself. The duplicate
				// path returns false without setting m_nRel.
				if ( !CheckCertInToken(userCertificate, true) )
				{
					if ( m_nCertCount <= 15 )
					{
						// With a matching RSA key on the token the certificate is written alone
						// under that key's ID. Without one, a public key, a generated private key
						// object and the certificate are written. The outcome is in m_nRel, not in
						// the return value.
						if ( CmpPubKeyModulus(userCertificate.getPublicKey()) )
							OnDownLoadByTemplate(null, null, userCertificate, false);
						else
							OnDownLoadByTemplate(userCertificate.getPublicKey(), null, userCertificate, false);
					}
					else
					{
						JOptionPane.showMessageDialog(m_ws, 
								rm.getString("err.importcertwillmaxcount"), rm.getString("title.import"), JOptionPane.INFORMATION_MESSAGE); 
						m_nRel = 2;
						break;
					}
					return true;
				}
				else
					return bok;
			}

		} catch (Exception ex) {
			// A file CertUtil could not read gives 1, and any later failure gives 3.
			if ( !certutil.IsOK() )
			{
				m_nRel = 1;
			}
			else
			{
				m_nRel = 3;
			}
			ex.printStackTrace();
		} 
		return bok;
	}
}
