/*
 * Converts an LDIF file into an SQL script from the command line. Parsed entries are assembled
 * into a tree by TreeBuilder, and the tree's root is handed to SQLGenerator, which writes the
 * script. The publication-check flag only passes through to the generator.
 */
package com.drasatia.ldap.migration;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Migrate {

    private void migrate(boolean pCheckPublication, File pLdifFile, File pSqlFile)
            throws
            IOException,
            LDAPException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = FileUtils.openInputStream(pLdifFile);
            outputStream = FileUtils.openOutputStream(pSqlFile);
            migrate(pCheckPublication, inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Leaves both streams open, so the caller owns them, as the file variant above does by closing
     * them after this returns.
     */
    void migrate(boolean pCheckPublication, InputStream pInput, OutputStream pOutput)
            throws
            IOException,
            LDAPException {
        LDIFParser ldifParser = new LDIFParser();
        List<LDAPEntry> ldapEntryList = ldifParser.parse(pInput);
        TreeBuilder treeBuilder = new TreeBuilder();
        LDAPEntryNode ldapEntryNode = treeBuilder.buildTree(ldapEntryList);
        SQLGenerator sqlGenerator = new SQLGenerator(pCheckPublication);
        sqlGenerator.writeSQLScripts(ldapEntryNode, pOutput);
    }

    public static void main(String... pArguments) {
        boolean checkPublication = true;
        // The flag is recognized only as the first argument.
        if (pArguments.length > 0 && "-no-publication-check".equals(pArguments[0])) {
            checkPublication = false;
        }
        // Because && binds tighter than ||, the flag requires exactly three arguments and its
        // absence exactly two, e.g. "-no-publication-check in.ldif out.sql".
        if (!checkPublication && pArguments.length != 3 || checkPublication && pArguments.length != 2) {
            System.err.printf("Usages: java %s [-no-publication-check] ldif-file sql-file", Migrate.class.getName());
            System.exit(1);
        }

        String ldifFile = pArguments[0];
        String sqlFile = pArguments[1];
        if (!checkPublication) {
            ldifFile = pArguments[1];
            sqlFile = pArguments[2];
        }

        try {
            Migrate migrate = new Migrate();
            migrate.migrate(checkPublication, new File(ldifFile), new File(sqlFile));
        } catch (Exception e) {
            System.err.printf("Error while converting ldif to sql: %s", e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

}
