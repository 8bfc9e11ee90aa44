package com.drasatia.ldap.migration;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Tree node over an LDAP entry; children are kept in insertion order and duplicates are not
 * rejected.
 */
public class LDAPEntryNode
        extends LDAPEntry {

    private final List<LDAPEntryNode> mChildNodes = new ArrayList<LDAPEntryNode>();

    public LDAPEntryNode(LDAPEntry pLdapEntry) {
        // Copies the DN and attribute set of the given entry; a null entry throws here.
        super(pLdapEntry.getDN(), pLdapEntry.getAttributeSet());
    }

    /**
     * Constructs an LDAPEntry object that contains the distinguished name of
     * the entry. No attribute information is included.
     *
     * @param pDN String containing the distinguished name of the entry.
     */
    public LDAPEntryNode(String pDN) {
        super(pDN);
    }

    /**
     * Constructs an LDAPEntry object that contains no data.
     * <p/>
     * <p>This constructor is used in limited specialized circumstances where an
     * LDAPEntry object is needed, but there is no distinguished name or
     * attribute information.
     */
    public LDAPEntryNode() {
    }

    /**
     * Constructs an LDAPEntry object that contains the distinguished name and
     * attribute set of the entry.
     *
     * @param pDN               String containing the distinguished name of the
     *                          entry.
     * @param pLDAPAttributeSet An LDAPAttributeSet object containing zero or more
     *                          LDAPAttribute objects with attribute information from the
     *                          entry.
     */
    public LDAPEntryNode(String pDN, LDAPAttributeSet pLDAPAttributeSet) {
        super(pDN, pLDAPAttributeSet);
    }

    /**
     * Always returns true, since adding to an ArrayList never refuses an element.
     */
    public boolean addChild(LDAPEntryNode pChildNode) {
        return mChildNodes.add(pChildNode);
    }

    /**
     * Returns the live list, so callers can add or remove children without going through addChild.
     */
    public List<LDAPEntryNode> getChildNodes() {
        return this.mChildNodes;
    }

    @SuppressWarnings({"MethodReturnOfConcreteClass"})
    public LDAPEntryNode getChildNode(final String pRelativeName) {
        // The child DN is built with no space after the comma, e.g. "cn=a" under "o=x" gives
        // "cn=a,o=x"; it matches only DNs stored in that compact form.
        final String dn = pRelativeName + "," + getDN();
        return getChildNodeForDN(dn);
    }

    /**
     * Exact, case-sensitive string match over direct children only; returns null when none
     * matches.
     */
    public LDAPEntryNode getChildNodeForDN(final String pDN) {
        LDAPEntryNode result = null;
        for (LDAPEntryNode node : this.mChildNodes) {
            if (pDN.equals(node.getDN())) {
                result = node;
                break;
            }
        }
        return result;
    }

    public String getParentDN() {
        // Drops the first RDN, e.g. "cn=a,o=x" gives "o=x"; a DN with no comma gives "", and an
        // escaped comma inside the RDN is split on too.
        return StringUtils.substringAfter(super.dn, ",");
    }

    /**
     * A missing attribute gives "" rather than null, so callers cannot tell absent from empty.
     */
    public String getAttributeStringValue(String pAttributeName) {
        LDAPAttribute attribute = getAttribute(pAttributeName);
        return attribute == null ? "" : attribute.getStringValue();
    }

    public String[] getAttributeStringValueArray(String pAttributeName) {
        LDAPAttribute attribute = getAttribute(pAttributeName);
        // A missing attribute gives an empty array, never null.
        return attribute == null ? new String[0] : attribute.getStringValueArray();
    }

}
