package com.drasatia.ldap.migration;

import com.novell.ldap.LDAPEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class TreeBuilder {

	public LDAPEntryNode buildTree(List<LDAPEntry> pLdapEntries) {
		Validate.notNull( pLdapEntries, "pLdapEntries should not be null" );
		Map<String, LDAPEntryNode> mapEntry = new LinkedHashMap<String, LDAPEntryNode>();
		for (LDAPEntry entry : pLdapEntries ) {
			LDAPEntryNode entryNode = new LDAPEntryNode( entry );
			mapEntry.put( entry.getDN(), entryNode );
		}
		// Build hierarchy
		for (LDAPEntryNode entryNode : mapEntry.values() ) {
			LDAPEntryNode parentEntryNode = mapEntry.get( entryNode.getParentDN() );
			if ( parentEntryNode != null ) {
				parentEntryNode.addChild( entryNode );
			}
		}
		LDAPEntryNode parentEntryNode = null;
		// Find top level
		if ( pLdapEntries.size() > 0 ) {
			LDAPEntry randomLdapEntry = pLdapEntries.get( 0 );
			parentEntryNode = mapEntry.get( randomLdapEntry.getDN() );
		}
		if ( parentEntryNode != null ) {
			while ( mapEntry.get( parentEntryNode.getParentDN() ) != null ) {
				parentEntryNode = mapEntry.get( parentEntryNode.getParentDN() );
			}
		}
		// release tree map
		mapEntry.clear();
		return parentEntryNode;
	}
}
