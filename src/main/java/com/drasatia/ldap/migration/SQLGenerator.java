/*
 * Turns an LDAP entry tree into one SQL script that migrates users, publications, groups and
 * access rules into relational tables. writeSQLScripts drives the run: it stores the users subtree
 * and resets the known-role set, then walks the publications subtree and finally the ACL subtree.
 * Statements are written through SQLWriter, which doubles single quotes in every String argument.
 * Each statement finds its target row by a subquery on ReferenceEntity.URL, using the LDAP DN as
 * the URL. The publication IDs are set before the ACL statements, because those statements only
 * match entities whose publicationID is a Publication.
 */
package com.drasatia.ldap.migration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLGenerator {

	private static final String UTF_8 = "UTF-8";
	/**
	 * Realms used for members of a publication's cn=Users; externals and users in no publication
	 * get PROFILE_REALMS only.
	 */
	static final List<String> REALMS = Arrays.asList( "Drasatia Webservice", "Drasatia Webstudio",
			"Profile" );
	static final List<String> PROFILE_REALMS = Arrays.asList( "Profile" );

	/**
	 * Each realm is hashed once per algorithm, so a cn=Users member gets 3 × 2 = 6 UserRealm rows
	 * and a profile-only user gets 2.
	 */
	private static final List<String> ALGORITHMS = Arrays.asList( "MD5", "SHA1" );

	/**
	 * Only used for users reached through a publication's member lists; unassigned users are
	 * always written without the publication check.
	 */
	private final boolean mCheckPublication;

	/**
	 * Set by writeSQLScripts from the root's ou=Users child; stays null until then.
	 */
	private LDAPEntryNode mUsersNode = null;

	/**
	 * Role names treated as already present in the Role table; ensureRoleExists adds each role it
	 * creates, and writeSQLScripts resets the set so each run starts from ROLES again.
	 */
	private Set<String> mRoles = new HashSet<String>( ROLES );

	/**
	 * Maps LDAP attribute names to the JSON keys stored in Person.attributes.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, String> PERSON_ATTRIBUTE_MAP = Collections.unmodifiableMap( new HashMap<String, String>() {
		{
			put( "givenName", "first-name" );
			put( "sn", "last-name" );
			// LDAP stores the address in postalAddress
			put( "postalAddress", "address" );
			put( "postalCode", "zip-code" );
			put( "l", "city" );
			put( "telephoneNumber", "phone-work" );
			put( "mobile", "phone-mobile" );
			put( "homePhone", "phone-home" );
			put( "description", "description" );
		}
	} );

	/**
	 * Applied before deduplication and role creation, so moderator and community-user-moderator on
	 * the same domain and member yield a single content-moderator ACL row.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, String> ROLES_TO_TRANSFORM = Collections.unmodifiableMap( new HashMap<String, String>() {
		{
			put( "forum_admin", "editor" );
			put( "moderator", "content-moderator" );
			put( "community-user-moderator", "content-moderator" );
			put( "community-administrator", "dashboard-administrator" );
		}
	} );

	@SuppressWarnings("serial")
	private static final Set<String> ROLES_TO_IGNORE = Collections.unmodifiableSet( new HashSet<String>() {
		{
			add( "replier" );
		}
	} );

	/**
	 * Supplies roleType for roles that ensureRoleExists creates; other new roles get a null type.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, String> PLUGIN_ROLES = Collections.unmodifiableMap( new HashMap<String, String>() {
		{
			// Roles that map to plugins
			put( "content-moderator", "section" );
			put( "dashboard-administrator", "publication" );
		}
	} );

	@SuppressWarnings("serial")
	private static final Set<String> ROLES = new HashSet<String>() {
		{
			add( "publicationadmin" );
			add( "reader" );
			add( "administrator" );
			add( "useradmin" );
			add( "editor" );
			add( "journalist" );
			add( "tagadmin" );
			add( "all" );
		}
	};

	/**
	 * Filled into FROM's second placeholder; it restricts the match to entities whose
	 * publicationID refers to an existing Publication.
	 */
	private static final String PUBLICATION_CHECK = " and re.publicationID in (select referenceID from Publication)";
	/**
	 * The first placeholder is the DN used as ReferenceEntity.URL, the second is either
	 * PUBLICATION_CHECK or empty.
	 */
	private static final String FROM = "from ReferenceEntity re where re.URL = '%s'%s";
	private static final String USER_SQL = "insert into Person (personID, username, attributes) (select referenceID, '%s', '%s' "
			+ FROM + ");\n";
	private static final String PERSON_SQL = "insert into Person (personID, attributes) (select referenceID, '%s' " + FROM + ");\n";
	private static final String PERSON_EMAIL_SQL = "insert into PersonEmail (personID, email) (select referenceID, '%s' " + FROM + ");\n";
	private static final String USER_REALM_SQL = "insert into UserRealm (personID, realm, algorithm, hash) (select referenceID, '%s', '%s', '%s' "
			+ FROM + ");\n";
	private static final String REFERENCE_ENTITY_SQL = "update ReferenceEntity set publicationID = %s where URL = '%s';\n";
	/**
	 * Both group and member must already belong to a Publication, so this only matches after the
	 * group inserts and the publication updates have run.
	 */
	private static final String GROUP_MEMBER_SQL = "insert into GroupMember (groupID, memberID) (select g.referenceID, m.referenceID from ReferenceEntity m, ReferenceEntity g where g.URL = '%s' and m.URL = '%s' and g.publicationID in (select referenceID from Publication) and m.publicationID in (select referenceID from Publication));\n";
	/**
	 * The publication ID is inserted unquoted and both timestamps default to the current time.
	 */
	private static final String GROUP_SQL = "insert into ReferenceEntity (codeID, state_codeID, genericName, URL, publicationID, stateChange, creationDate, firstPublished, lastChanged, publishDate) values ((select codeID from EntityType where codeText = 'Group'), (select codeID from ReferenceEntityState where codeText = 'published'), '%s', '%s', %s, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);\n";
	private static final String ACCESS_CONTROL_LIST_SQL = "insert into AccessControlList (referenceID, protectionDomainID, roleID) (select re.referenceID, pd.protectionDomainID, r.roleID from ReferenceEntity re, ProtectionDomain pd, Role r where re.URL = '%s' and  pd.uri = '%s' and r.roleName = '%s' and re.publicationID in (select referenceID from Publication));\n";
	private static final String ROLE_SQL = "insert into Role (roleName,roleType) values ('%s', '%s');\n";
	private static final String ROLE_WITHOUT_TYPE_SQL = "insert into Role (roleName,roleType) values ('%s', null);\n";

	/**
	 * Use with .writeSQLScripts().
	 */
	public SQLGenerator() {
		this( true );
	}

	public SQLGenerator(boolean pCheckPublication) {
		mCheckPublication = pCheckPublication;
	}

	/**
	 * A new node stands in for a missing users subtree, so callers can iterate its children
	 * without a null check.
	 */
	private LDAPEntryNode getUsersNode() {
		return mUsersNode == null ? new LDAPEntryNode() : mUsersNode;
	}

	public int writeSQLScripts(LDAPEntryNode pRootNode,
			OutputStream pOutputStream) throws IOException {
		Validate.notNull( pRootNode, "RootNode may not be null" );
		Validate.notNull( pOutputStream, "OutputStream may not be null" );

		// The writer wraps the stream with UTF-8 encoding and auto-flush; it is never closed here,
		// so the caller keeps ownership of the stream.
		PrintWriter writer = new SQLWriter(
				new OutputStreamWriter( pOutputStream, UTF_8 ), true );

		// Must be set before any user SQL is written, because writePublicationUsers and
		// writeUnassignedUsers look users up in this node.
		mUsersNode = pRootNode.getChildNode( "ou=Users" );
		mRoles = new HashSet<String>( ROLES );

		int count = 0;
		LDAPEntryNode publicationsNode = pRootNode.getChildNode( "ou=Pubs" );
		if ( publicationsNode != null ) {
			// Publication assignments and users come first, so the later ACL statements can pass
			// their Publication check.
			count += writeSQLScriptsForReferenceEntityPublicationIDs(
					publicationsNode, writer );
			count += writeUnassignedUsers( publicationsNode, writer );
		}

		LDAPEntryNode aclNode = pRootNode.getChildNode( "ou=ACL" );
		if ( aclNode != null ) {
			// Each child of ou=ACL is handled as one publication whose ou value is the publication
			// ID.
			for (LDAPEntryNode publicationNode : aclNode.getChildNodes() ) {
				count += writeSQLScriptsForACLs( publicationNode, writer );
			}
		}

		return count;
	}

	public int writeSQLScriptsForUser(LDAPEntryNode pUserNode,
			PrintWriter pWriter, List<String> pRealms) throws IOException {
		return writeSQLScriptsForUser( pUserNode, pWriter, pRealms, true );
	}


	/**
	 * Writes one Person row, one PersonEmail row per mail value and one UserRealm row per realm
	 * and algorithm pair, and returns that statement count.
	 */
	public int writeSQLScriptsForUser(LDAPEntryNode pUserNode,
			PrintWriter pWriter, List<String> pRealms, boolean pCheckPublication) throws IOException {
		Validate.notNull( pUserNode, "UsersNode may not be null" );
		Validate.notNull( pWriter, "Writer may not be null" );

		int count = 0;

		String dn = pUserNode.getDN();
		String userName = pUserNode.getAttributeStringValue( "uid" );

		// Blank attributes are left out, so a user without a phone gets no phone key.
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, String> entry : PERSON_ATTRIBUTE_MAP.entrySet() ) {
			String value = pUserNode.getAttributeStringValue( entry.getKey() );
			if ( !StringUtils.isBlank( value ) ) {
				try {
					jsonObject.put( entry.getValue(), value );
				} catch (JSONException ignore) {
					// Cannot happen: keys and values are never null here.
				}
			}
		}

		String publicationCheck = pCheckPublication ? PUBLICATION_CHECK : "";
		// Entries without a uid become plain persons without a username column.
		if ( StringUtils.isBlank( userName ) ) {
			pWriter.printf( PERSON_SQL, jsonObject.toString(), dn,
					publicationCheck );
		} else {
			pWriter.printf( USER_SQL, userName, jsonObject.toString(), dn,
					publicationCheck );
		}
		count++;

		// The count grows by one per address, so two mail values add 2.
		String[] emails = pUserNode.getAttributeStringValueArray( "mail" );
		for (String email : emails ) {
			pWriter.printf( PERSON_EMAIL_SQL, email, dn, publicationCheck );
			count++;
		}

		String password = pUserNode.getAttributeStringValue( "userPassword" );
		for (String realm : pRealms ) {
			for (String algorithm : ALGORITHMS ) {
				// The digest input is uid, realm and password joined by colons, for example
				// "jdoe:Profile:secret", hashed as MD5 hex and SHA-1 hex.
				String value = userName + ":" + realm + ":" + password;
				String hash = hash( value, algorithm );
				pWriter.printf( USER_REALM_SQL, realm, algorithm, hash, dn,
						publicationCheck );
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the last run of digits in the node's ou value, for example "34" for "sec12_34", or
	 * null if it has no digit.
	 */
	private static String extractSectionID(LDAPEntryNode pSectionNode) {
		Validate.notNull( pSectionNode, "SectionNode may not be null" );

		String sectionName = pSectionNode.getAttributeStringValue( "ou" );
		Pattern pattern = Pattern.compile( "(\\d+)" );
		Matcher matcher = pattern.matcher( sectionName );
		String sectionID = null;
		while (matcher.find() ) {
			sectionID = matcher.group();
		}
		return sectionID;
	}

	public int writeSQLScriptsForACLs(LDAPEntryNode pPublicationNode,
			PrintWriter pWriter) throws IOException {
		Validate.notNull( pPublicationNode, "PublicationNode may not be null" );
		Validate.notNull( pWriter, "Writer may not be null" );

		int count = 0;

		// The publication's ou value is used as its ID in the publication protection domain URI.
		String publicationId = pPublicationNode.getAttributeStringValue( "ou" );

		// Shared across the global, section and forum subtrees of one publication, so a member,
		// domain and role triple is written only once per publication.
		Set<String> memberAndProtectionDomains = new HashSet<String>();

		LDAPEntryNode pubAclNode = pPublicationNode.getChildNode( "ou=ece_global" );
		if ( pubAclNode != null ) {
			count += writeSQLScriptsForRoles( pubAclNode, pWriter,
					publicationId, memberAndProtectionDomains );
		}

		LDAPEntryNode sectionsNode = pPublicationNode.getChildNode( "ou=sections" );
		if ( sectionsNode != null ) {
			for (LDAPEntryNode sectionNode : sectionsNode.getChildNodes() ) {
				count += writeSQLScriptsForRoles( sectionNode, pWriter,
						publicationId, memberAndProtectionDomains );
			}
		}

		// Forum roles run after the others and share the same dedup set, so a forum_admin that
		// becomes editor is skipped where the member is already an editor there.
		count += handleForumRoles( pPublicationNode, pWriter, publicationId,
				memberAndProtectionDomains );

		return count;
	}

	private int handleForumRoles(LDAPEntryNode pPublicationNode,
			PrintWriter pWriter, String pPublicationId,
			Set<String> pMemberAndProtectionDomains) throws IOException {
		int count = 0;
		LDAPEntryNode forumAclNode = pPublicationNode.getChildNode( "ou=forum" );
		if ( forumAclNode != null ) {
			LDAPEntryNode globalForumNode = forumAclNode.getChildNode( "ou=ece_global" );
			if ( globalForumNode != null ) {
				count += writeSQLScriptsForRoles( globalForumNode, pWriter,
						pPublicationId, pMemberAndProtectionDomains );
			}

			LDAPEntryNode sectionsForumNode = forumAclNode.getChildNode( "ou=sections" );
			if ( sectionsForumNode != null ) {
				for (LDAPEntryNode sectionNode : sectionsForumNode.getChildNodes() ) {
					count += writeSQLScriptsForRoles(
							sectionNode, pWriter,
							pPublicationId, pMemberAndProtectionDomains );
				}
			}
		}
		return count;
	}

	private int writeSQLScriptsForRoles(LDAPEntryNode pRolesNode,
			PrintWriter pWriter, String pPublicationId,
			Set<String> pMemberAndProtectionDomains) throws IOException {
		Validate.notNull( pRolesNode, "RolesNode may not be null" );
		Validate.notNull( pWriter, "Writer may not be null" );

		int count = 0;

		String protectionDomainURI;
		// A node whose ou contains digits maps to that section's domain; otherwise the rules apply
		// to the whole publication.
		String sectionId = extractSectionID( pRolesNode );
		if ( sectionId == null ) {
			protectionDomainURI = "internal:/publication/" + pPublicationId;
		} else {
			protectionDomainURI = "internal:/section/" + sectionId;
		}

		for (LDAPEntryNode roleNode : pRolesNode.getChildNodes() ) {
			String role = roleNode.getAttributeStringValue( "cn" );
			// Ignored roles produce no rows at all; other roles are renamed before they are used
			// as keys.
			if ( ROLES_TO_IGNORE.contains( role ) ) {
				continue;
			} else if ( ROLES_TO_TRANSFORM.containsKey( role ) ) {
				role = ROLES_TO_TRANSFORM.get( role );
			}

			for (String member : roleNode.getAttributeStringValueArray( "member" ) ) {
				// The key joins member DN, domain URI and final role name, so duplicates are
				// caught after renaming.
				String key = member + ":" + protectionDomainURI + ":"
						+ role;
				if ( !pMemberAndProtectionDomains.contains( key ) ) {
					pMemberAndProtectionDomains.add( key );
					// The Role insert is written before the ACL insert, because the ACL statement
					// selects the role by name.
					ensureRoleExists( role, pWriter );
					pWriter.printf( ACCESS_CONTROL_LIST_SQL, member,
							protectionDomainURI, role );
					count++;
				}
			}
		}

		return count;
	}

	private int writeUnassignedUsers(LDAPEntryNode pPublicationsNode,
			PrintWriter pWriter) throws IOException {
		int count = 0;

		Set<String> users = getUsersForAllPublications( pPublicationsNode,
				"cn=Users" );
		Set<String> externalUsers = getUsersForAllPublications( pPublicationsNode,
				"cn=ExternalUsers" );

		// Users named in neither member list of any publication are written with profile realms
		// and no publication check; the count grows by one per user, not per statement.
		for (LDAPEntryNode userNode : getUsersNode().getChildNodes() ) {
			String dn = userNode.getDN();
			if ( !users.contains( dn ) && !externalUsers.contains( dn ) ) {
				writeSQLScriptsForUser( userNode, pWriter, PROFILE_REALMS,
						false );
				count++;
			}
		}

		return count;
	}

	/**
	 * Collects member DNs of the named child under every publication; publications without that
	 * child add nothing.
	 */
	private Set<String> getUsersForAllPublications(
			LDAPEntryNode pPublicationsNode, String pRelativeName) {
		Set<String> userSet = new HashSet<String>();
		for (LDAPEntryNode publicationNode : pPublicationsNode.getChildNodes() ) {
			LDAPEntryNode usersNode = publicationNode.getChildNode( pRelativeName );
			if ( usersNode != null ) {
				for (String user : usersNode.getAttributeStringValueArray( "member" ) ) {
					userSet.add( user );
				}
			}
		}
		return userSet;
	}

	private int writePublicationUsers(String pPublicationId,
			LDAPEntryNode pUsersNode, PrintWriter pWriter, List<String> pRealms)
			throws IOException {
		int count = 0;

		if ( pUsersNode != null ) {
			String[] users = pUsersNode.getAttributeStringValueArray( "member" );
			for (String user : users ) {
				// Write an SQL updating the UserEntity publicationID
				pWriter.printf( REFERENCE_ENTITY_SQL, pPublicationId, user );
				count++;
				// The count includes only the update statements, not the statements this call
				// writes.
				try {
					writeSQLScriptsForUser( getUsersNode().getChildNodeForDN( user ), pWriter, pRealms, mCheckPublication );
				} catch ( IllegalArgumentException e ) {
					// The referenced user is not found; it is skipped.
				}
			}
		}

		return count;
	}

	/**
	 * Writes SQL that sets ReferenceEntity.publicationID for the users of
	 * each publication, writes the SQL for those users, and creates the
	 * publication's groups and their members.
	 * 
	 * @param pPublicationsNode
	 *            the node holding the publications. May not be
	 *            <code>null</code>.
	 * @param pWriter
	 *            the writer to write the SQL script to. May not be
	 *            <code>null</code>.
	 * @return the number of publication update, group and group member SQLs
	 *         written.
	 * @throws IOException
	 *             if writing fails.
	 */
	public int writeSQLScriptsForReferenceEntityPublicationIDs(
			LDAPEntryNode pPublicationsNode, PrintWriter pWriter)
			throws IOException {
		Validate.notNull( pPublicationsNode, "PublicationsNode may not be null" );
		Validate.notNull( pWriter, "Writer may not be null" );

		int count = 0;

		for (LDAPEntryNode publicationNode : pPublicationsNode.getChildNodes() ) {

			String publicationId = publicationNode.getAttributeStringValue( "ou" );

			count += writePublicationUsers( publicationId,
					publicationNode.getChildNode( "cn=Users" ), pWriter, REALMS );

			count += writePublicationUsers( publicationId,
					publicationNode.getChildNode( "cn=ExternalUsers" ), pWriter,
					PROFILE_REALMS );

			// All group entities are inserted before any membership row, since a membership
			// statement needs both its group and member present and a member may itself be a
			// group.
			LDAPEntryNode groupsNode = publicationNode.getChildNode( "ou=Groups" );
			if ( groupsNode != null ) {
				for (LDAPEntryNode groupNode : groupsNode.getChildNodes() ) {
					String groupName = groupNode.getAttributeStringValue( "cn" );
					pWriter.printf( GROUP_SQL, groupName,
							groupNode.getDN(), publicationId );
					count++;
				}
				for (LDAPEntryNode groupNode : groupsNode.getChildNodes() ) {
					count += writeSQLScriptsForGroup( groupNode, pWriter );
				}
			}
		}

		return count;
	}

	public int writeSQLScriptsForGroup(LDAPEntryNode pGroupNode,
			PrintWriter pWriter) throws IOException {
		Validate.notNull( pGroupNode, "GroupNode may not be null" );
		Validate.notNull( pWriter, "Writer may not be null" );

		int count = 0;

		// One GroupMember statement per member DN; a group with no members writes nothing.
		String[] members = pGroupNode.getAttributeStringValueArray( "member" );
		for (String member : members ) {
			pWriter.printf( GROUP_MEMBER_SQL, pGroupNode.getDN(), member );
			count++;
		}

		return count;
	}

	/**
	 * Calculates the hash for the specified value.
	 * 
	 * @param pValue
	 *            the value to hash. May not be <code>null</code>.
	 * @param pAlgorithm
	 *            the hash algorithm to use. May be <code>MD5</code> or
	 *            <code>SHA1</code>. May not be <code>null</code>.
	 * @return the calculated hash.
	 * @throws IllegalArgumentException
	 *             if an unknown algorithm has been specified.
	 */
	private static String hash(String pValue, String pAlgorithm) {
		Validate.notNull( pValue, "Value may not be null" );
		Validate.notNull( pAlgorithm, "Algorithm may not be null" );

		String hash;

		// Any name other than MD5 or SHA1 raises IllegalArgumentException.
		if ( "MD5".equals( pAlgorithm ) ) {
			hash = DigestUtils.md5Hex( pValue );
		} else if ( "SHA1".equals( pAlgorithm ) ) {
			hash = DigestUtils.shaHex( pValue );
		} else {
			throw new IllegalArgumentException( "Unknown Algorithm: "
					+ pAlgorithm );
		}

		return hash;
	}

	/**
	 * Prints an INSERT statement to create a role, unless it already exists.
	 * 
	 * @param pName
	 *            the name of the role to be created.
	 * @param pWriter
	 *            the Writer to write the SQL to.
	 */
	private void ensureRoleExists(String pName, PrintWriter pWriter) {
		// Each new role name is written once per run; PLUGIN_ROLES decides whether it gets a type.
		if ( !mRoles.contains( pName ) ) {
			if ( PLUGIN_ROLES.containsKey( pName ) ) {
				pWriter.printf( ROLE_SQL, pName, PLUGIN_ROLES.get( pName ) );
			} else {
				pWriter.printf( ROLE_WITHOUT_TYPE_SQL, pName );
			}
			mRoles.add( pName );
		}
	}

	/**
	 * Doubles single quotes, so O'Brien becomes O''Brien; blank or null input is returned
	 * unchanged.
	 */
	private String escapeSqlLiteral(String pLiteral) {
		if ( !StringUtils.isBlank( pLiteral ) ) {
			return pLiteral.replaceAll( "'", "''" );
		}
		return pLiteral;
	}

	class SQLWriter extends PrintWriter {

		public SQLWriter(OutputStreamWriter pOutputStreamWriter,
				boolean pAutoFlush) {
			super( pOutputStreamWriter, pAutoFlush );
		}

		@Override
		public PrintWriter printf(String pFormat, Object... pArgs) {

			// Each String argument is escaped and every other argument is kept at its position
			// before formatting.
			List<Object> escapedArgs = new ArrayList<Object>( pArgs.length );

			for (Object object : pArgs ) {
				if ( object instanceof String ) {
					escapedArgs.add( escapeSqlLiteral( (String) object ) );
				} else {
					// Keep non-string arguments so the format positions stay aligned
					escapedArgs.add( object );
				}
			}

			return super.printf( pFormat, escapedArgs.toArray() );
		}
	}

}
