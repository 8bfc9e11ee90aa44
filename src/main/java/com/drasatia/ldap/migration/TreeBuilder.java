/*
 * Links a flat list of LDAP entries into a parent–child tree and returns its root. Each entry is
 * wrapped in a node keyed by DN, each node is attached to the node of its parent DN when that
 * parent is in the list, and the root is found by climbing parent links from the first entry. An
 * empty list returns null.
 */
package com.drasatia.ldap.migration;

import com.novell.ldap.LDAPEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class TreeBuilder {

	public LDAPEntryNode buildTree(List<LDAPEntry> pLdapEntries) {
		Validate.notNull( pLdapEntries, "pLdapEntries should not be null" );
		// A later entry with the same DN replaces the earlier node under that key.
		Map<String, LDAPEntryNode> mapEntry = new LinkedHashMap<String, LDAPEntryNode>();
		for (LDAPEntry entry : pLdapEntries ) {
			LDAPEntryNode entryNode = new LDAPEntryNode( entry );
			mapEntry.put( entry.getDN(), entryNode );
		}
		// Build hierarchy
		for (LDAPEntryNode entryNode : mapEntry.values() ) {
			LDAPEntryNode parentEntryNode = mapEntry.get( entryNode.getParentDN() );
			if ( parentEntryNode != null ) {
				// Nodes whose parent DN is not in the list stay unattached here.
				parentEntryNode.addChild( entryNode );
			}
		}
		LDAPEntryNode rootEntryNode = null;
		// Find top level
		if ( pLdapEntries.size() > 0 ) {
			LDAPEntry firstLdapEntry = pLdapEntries.get( 0 );
			rootEntryNode = mapEntry.get( firstLdapEntry.getDN() );
		}
		if ( rootEntryNode != null ) {
			while ( mapEntry.get( rootEntryNode.getParentDN() ) != null ) {
				rootEntryNode = mapEntry.get( rootEntryNode.getParentDN() );
			}
		}
		// release tree map
		mapEntry.clear();
		return rootEntryNode;
	}
}
