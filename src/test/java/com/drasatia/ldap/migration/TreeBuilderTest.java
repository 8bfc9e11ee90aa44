/*
 * Checks that the tree builder hangs entries given in any order under their parent DNs and returns
 * the topmost node.
 */
package com.drasatia.ldap.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import com.novell.ldap.LDAPEntry;
import org.junit.Test;

public class TreeBuilderTest {

	@Test
	public void returnsTopEntryWithChildrenUnderParents() {
		// The child comes first and the root in the middle; children are then looked up by their
		// leading RDN, and an empty list gives null.
		LDAPEntryNode root = new TreeBuilder().buildTree( Arrays.asList( new LDAPEntry( "cn=a,ou=Users,o=x" ),
				new LDAPEntry( "o=x" ), new LDAPEntry( "ou=Users,o=x" ) ) );
		assertEquals( "o=x", root.getDN() );
		assertEquals( 1, root.getChildNodes().size() );
		assertEquals( "cn=a,ou=Users,o=x", root.getChildNode( "ou=Users" ).getChildNode( "cn=a" ).getDN() );
		assertNull( new TreeBuilder().buildTree( Collections.<LDAPEntry> emptyList() ) );
	}
}
