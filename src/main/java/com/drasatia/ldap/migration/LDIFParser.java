/*
 * Reads LDIF content from a stream, a file or a file name and returns its entries as a list in the
 * order the reader yields them. The file and name overloads funnel into the stream version, which
 * keeps only search-result messages and rebuilds each entry with a normalized DN and its original
 * attribute set.
 */
package com.drasatia.ldap.migration;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.util.LDIFReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LDIFParser {

    public List<LDAPEntry> parse(InputStream pInputStream) throws LDAPException, IOException {
        List<LDAPEntry> ldapEntries = new ArrayList<LDAPEntry>();
        LDIFReader reader = new LDIFReader(pInputStream);
        LDAPMessage message = reader.readMessage();
        while (message != null) {
            if (message instanceof LDAPSearchResult) {
                final LDAPEntry entry = ((LDAPSearchResult) message).getEntry();
                String dn = entry.getDN();
                // strip whitespace following the RDN separators
                dn = dn.trim().replaceAll(",\\s+", ",");
                ldapEntries.add(new LDAPEntry(dn, entry.getAttributeSet()));
            }
            message = reader.readMessage();
        }
        return ldapEntries;
    }

    public List<LDAPEntry> parse(File pFile) throws LDAPException, IOException {
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(pFile);
            return parse(inputStream);
        } finally {
            // Runs even when parsing throws, and any error from closing is swallowed.
            IOUtils.closeQuietly(inputStream);
        }
    }

    public List<LDAPEntry> parse(String pFileName) throws LDAPException, IOException {
        return parse(new File(pFileName));
    }
}
