/*
 * Checks that the LDIF parser reads a UTF-8 byte stream into entries, keeps them in file order and
 * drops the spaces after DN commas.
 */
package com.drasatia.ldap.migration;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.novell.ldap.LDAPEntry;
import org.junit.Test;

public class LDIFParserTest {

	@Test
	public void parsesEntriesInFileOrderWithCompactDNs() throws Exception {
		// The version line yields no entry, and the first DN has spaces after its commas that the
		// parser must remove.
		String ldif = "version: 1\n\ndn: cn=a, ou=Users,  o=x\ncn: a\n\ndn: o=x\no: x\n";
		List<LDAPEntry> entries = new LDIFParser().parse( new ByteArrayInputStream( ldif.getBytes( StandardCharsets.UTF_8 ) ) );
		assertEquals( 2, entries.size() );
		assertEquals( "cn=a,ou=Users,o=x", entries.get( 0 ).getDN() );
		assertEquals( "a", entries.get( 0 ).getAttribute( "cn" ).getStringValue() );
		assertEquals( "o=x", entries.get( 1 ).getDN() );
	}
}
