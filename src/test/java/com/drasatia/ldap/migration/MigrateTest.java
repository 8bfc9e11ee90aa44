/*
 * Runs the LDIF-to-SQL migration on a sample directory and checks the generated SQL line by line,
 * counting lines that contain given fragments. The conversion test calls main in-process and
 * checks persons, e-mails, realm password hashes, groups, roles and access lists. The other tests
 * start main in a child JVM so they can read its exit status and console output for the flag and
 * for bad arguments. Every test writes to a fresh temporary folder.
 */
package com.drasatia.ldap.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrateTest {

	/**
	 * Resolved against the working directory, so the tests must run from the project root.
	 */
	private static final String LDIF = "src/test/resources/example.ldif";
	/**
	 * Suffix expected on subqueries for users in some publication; it limits the selected rows to
	 * those whose publicationID is an existing Publication.
	 */
	private static final String CHECK = " and re.publicationID in (select referenceID from Publication)";
	private static final String JDOE = "'uid=jdoe,ou=Users,o=drasatia'";
	private static final String GUEST = "'cn=Guest,ou=Users,o=drasatia'";
	private static final String LONER = "'uid=loner,ou=Users,o=drasatia'";

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so several tests can
	 * reuse the name out.sql.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void convertsUsersPublicationsGroupsAndAcls() throws Exception {
		File sql = new File( mFolder.getRoot(), "out.sql" );
		Migrate.main( LDIF, sql.getPath() );
		List<String> lines = FileUtils.readLines( sql, StandardCharsets.UTF_8 );

		assertEquals( 1, count( lines, "update ReferenceEntity set publicationID = 7 where URL = " + JDOE + ";" ) );
		List<String> persons = matching( lines, "insert into Person (personID, username, attributes) (select referenceID, 'jdoe', " );
		assertEquals( 1, persons.size() );
		String person = persons.get( 0 );
		assertTrue( person.endsWith( "re.URL = " + JDOE + CHECK + ");" ) );
		assertTrue( person.contains( "\"last-name\":\"O''Brien\"" ) );
		// Cuts out the JSON between the quote after the username and the word from, then undoes
		// SQL quote doubling, so O''Brien parses as O'Brien.
		String json = person.replaceAll( ".*'jdoe', '(\\{.*\\})' from .*", "$1" ).replace( "''", "'" );
		JSONObject attributes = new JSONObject( json );
		assertEquals( 3, attributes.length() );
		assertEquals( "John", attributes.getString( "first-name" ) );
		assertEquals( "O'Brien", attributes.getString( "last-name" ) );
		assertEquals( "Oslo", attributes.getString( "city" ) );
		assertEquals( 1, count( lines, "insert into PersonEmail (personID, email) (select referenceID, 'jdoe@example.com' from ReferenceEntity re where re.URL = " + JDOE + CHECK ) );
		assertEquals( 1, count( lines, "'john.doe@example.com' from ReferenceEntity re where re.URL = " + JDOE + CHECK ) );

		// Six rows in all; the loop below then requires exactly one per realm and algorithm pair.
		assertEquals( 6, count( lines, "insert into UserRealm", JDOE ) );
		for (String realm : SQLGenerator.REALMS ) {
			// Each pair is the label written to SQL and the name MessageDigest accepts.
			for (String[] algorithm : new String[][] { { "MD5", "MD5" }, { "SHA1", "SHA-1" } } ) {
				// The expected hash is the hex digest of username, realm and password joined by
				// colons, as in jdoe:Profile:secret.
				String hash = hex( algorithm[1], "jdoe:" + realm + ":secret" );
				assertEquals( 1, count( lines, "(select referenceID, '" + realm + "', '" + algorithm[0] + "', '" + hash
						+ "' from ReferenceEntity re where re.URL = " + JDOE + CHECK + ");" ) );
			}
		}

		// an external user without uid: no username, Profile realm only, still checked
		assertEquals( 1, count( lines, "insert into Person (personID, attributes) (select referenceID, '{\"last-name\":\"Guest\"}' from ReferenceEntity re where re.URL = " + GUEST + CHECK ) );
		assertEquals( 2, count( lines, "insert into UserRealm", GUEST ) );
		// Both of the guest's rows are for Profile and still carry the publication check.
		assertEquals( 2, count( lines, "insert into UserRealm", "'Profile'", GUEST + CHECK ) );
		// a member without a user entry gets its update only
		assertEquals( 1, count( lines, "uid=ghost" ) );
		// a user in no publication: Profile realm only, no publication check
		assertEquals( 1, count( lines, "insert into Person (personID, username, attributes) (select referenceID, 'loner', '{}' from ReferenceEntity re where re.URL = " + LONER + ");" ) );
		assertEquals( 2, count( lines, "insert into UserRealm", LONER ) );
		// Both loner rows are for Profile and end right after the URL, so no check follows.
		assertEquals( 2, count( lines, "insert into UserRealm", "'Profile'", "re.URL = " + LONER + ");" ) );

		// The group becomes one published entity of publication 7, keeping its DN as URL and its
		// cn as name.
		assertEquals( 1, count( lines, "genericName, URL, publicationID, stateChange, creationDate, firstPublished, lastChanged, publishDate) values ((select codeID from EntityType where codeText = 'Group'), (select codeID from ReferenceEntityState where codeText = 'published'), 'Editors', 'cn=Editors,ou=Groups,ou=7,ou=Pubs,o=drasatia', 7, " ) );
		assertEquals( 1, count( lines, "where g.URL = 'cn=Editors,ou=Groups,ou=7,ou=Pubs,o=drasatia' and m.URL = " + JDOE ) );

		// forum_admin is renamed, replier ignored; the section's digits name its domain
		assertEquals( 1, count( lines, "where re.URL = " + JDOE + " and  pd.uri = 'internal:/publication/7' and r.roleName = 'editor' and" ) );
		assertEquals( 0, count( lines, "replier" ) );
		// the same member, domain and role under sections and forum sections is written once
		assertEquals( 1, count( lines, "pd.uri = 'internal:/section/42' and r.roleName = 'dashboard-administrator' and" ) );
		assertEquals( 1, count( lines, "insert into Role (roleName,roleType) values ('dashboard-administrator', 'publication');" ) );
		// Two ACL rows in all: the editor row for publication 7 and the single
		// dashboard-administrator row for section 42.
		assertEquals( 2, count( lines, "insert into AccessControlList" ) );
	}

	@Test
	public void noPublicationCheckDropsTheCheck() throws Exception {
		File sql = new File( mFolder.getRoot(), "out.sql" );
		// A child JVM is used so the exit status can be read; 0 means the run succeeded.
		assertEquals( 0, runMain( "-no-publication-check", LDIF, sql.getPath() ).waitFor() );
		List<String> lines = FileUtils.readLines( sql, StandardCharsets.UTF_8 );
		assertEquals( 1, count( lines, "insert into Person (personID, username, attributes) (select referenceID, 'jdoe', " ) );
		assertEquals( 0, count( lines, "re.URL = " + JDOE + CHECK ) );
		assertEquals( 0, count( lines, "re.URL = " + GUEST + CHECK ) );
	}

	@Test
	public void badArgumentsPrintUsageOrErrorAndExitOne() throws Exception {
		String usage = "Usages: java com.drasatia.ldap.migration.Migrate [-no-publication-check] ldif-file sql-file";
		// One argument too few and one too many; each must exit with 1 and print the usage first.
		for (String[] arguments : new String[][] { { LDIF }, { "-no-publication-check", LDIF, "out.sql", "x" } } ) {
			Process process = runMain( arguments );
			assertEquals( 1, process.waitFor() );
			assertTrue( IOUtils.toString( process.getInputStream(), StandardCharsets.UTF_8 ).startsWith( usage ) );
		}
		// A nonexistent input file gives status 1 and an error message instead of the usage.
		Process process = runMain( "missing.ldif", new File( mFolder.getRoot(), "out.sql" ).getPath() );
		assertEquals( 1, process.waitFor() );
		assertTrue( IOUtils.toString( process.getInputStream(), StandardCharsets.UTF_8 ).startsWith( "Error while converting ldif to sql: " ) );
	}

	private static Process runMain(String... pArguments) throws Exception {
		// Uses the running JVM's java binary and classpath so the child loads the same classes.
		List<String> command = new ArrayList<String>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
				"-cp", System.getProperty( "java.class.path" ), Migrate.class.getName() ) );
		command.addAll( Arrays.asList( pArguments ) );
		// Stderr is merged into stdout, so output checks see messages written to either stream.
		return new ProcessBuilder( command ).redirectErrorStream( true ).start();
	}

	private static int count(List<String> pLines, String... pTexts) {
		return matching( pLines, pTexts ).size();
	}

	/**
	 * Returns the lines that contain every given text, in file order; with no texts every line
	 * matches.
	 */
	private static List<String> matching(List<String> pLines, String... pTexts) {
		List<String> matching = new ArrayList<String>();
		for (String line : pLines ) {
			boolean all = true;
			for (String text : pTexts ) {
				all &= line.contains( text );
			}
			if ( all ) {
				matching.add( line );
			}
		}
		return matching;
	}

	private static String hex(String pAlgorithm, String pValue) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance( pAlgorithm ).digest( pValue.getBytes( StandardCharsets.UTF_8 ) ) ) {
			// %02x writes each byte as two lowercase zero-padded digits, so 0x0a gives 0a and the
			// digest matches the SQL text.
			hex.append( String.format( "%02x", b ) );
		}
		return hex.toString();
	}
}
