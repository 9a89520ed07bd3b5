/*
 * Connects to a MySQL database and prints a DOT graph description of its schema to standard
 * output: one record node per table listing its columns, then one edge per foreign key. main reads
 * the connection settings through CommandLineOptions and opens the connection with
 * createDbConnection. It then calls iterateTables twice on that connection, first with the record
 * processor and then with the relation processor, so every node is printed before any edge. Each
 * processor runs its own query per table name.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*---------------------------------------------------------------------------*
 *  MySqlErd.
 *  
 *  Description
 *  =================================                                        
 *  A Database table relation diagram (ERD) generator for MySQL databases.
 *  
 *  Usage
 *  =================================                                        
 *  Run java MySqlErd without options for usage.
 *  
 *---------------------------------------------------------------------------*/

public class MySqlErd
{
    /**
     * Create a connection to a MySQL database.
     * 
     * @param user    the name of the user to connect to the server.
     * @param pass    password for the user.
     * @param dbName  the name of the database to connect to.
     * 
     * @return a valid connection to the specified database.
     */
    static Connection createDbConnection (String host, String dbName,
                                          String user, String pass) 
        throws ClassNotFoundException, InstantiationException, 
               IllegalAccessException, SQLException 
    {   
        // Loading the driver class by name makes it available to DriverManager before the
        // connection URL is resolved.
        Class.forName("com.mysql.jdbc.Driver").newInstance();

        // A given user is always passed, with the password when there is one (null is allowed).
        // Without a user the URL alone is used.
        if (user != null)
            return DriverManager.getConnection ("jdbc:mysql://" + host + "/" +
                                                dbName, user, pass);
        else
            return DriverManager.getConnection ("jdbc:mysql://" + host + "/" +
                                                dbName);
    }

    /**
     * Runs proc on every table name from SHOW TABLES, in the order the server returns them, using
     * the same connection for the listing and for each processor's queries.
     */
    public static void iterateTables (Connection con, TableProcessor proc)
        throws SQLException
    {
        // Get a list of tables for the database.
        ResultSet rs = con.prepareStatement ("SHOW TABLES;").executeQuery();
        // first() returns false on an empty result, so a database with no tables prints only a
        // message and proc is never called.
        if (!rs.first())
        {
            System.err.println("No tables found.");
        }
        else
        {
            // Process each table
            do
                proc.process (con, rs.getString(1));
            while (rs.next());
        }
        // Closing the statement also closes the result set it produced.
        rs.getStatement().close();
    }

    /**
     * Per-table step that iterateTables calls once for each table name.
     */
    private static abstract class TableProcessor
    {
        abstract void process (Connection conn, String table) 
        throws SQLException;
    };

    public static class RecordGeneratingTableProcessor extends TableProcessor
    {
        /* (non-Javadoc)
         * @see TableProcessor#process(java.sql.Connection, java.lang.String)
         */
        void process(Connection con, String tableName) 
            throws SQLException 
        {
            ResultSet rs;

            // Get fields for table
            rs = con.prepareStatement("DESCRIBE `" + tableName.replace("`", "``") + "`;").executeQuery();
            if (rs.first())
            {
                // Opens a record node; for a table "users" with columns id (primary) and name, the
                // full line is: "users" [ shape="record" label="\nusers\n\n|<id> id(PK)|<name>
                // name"];
                System.out.print ("  \"" + tableName + 
                                  "\" [ shape=\"record\" label=\"" + "\\n" + 
                                  tableName + "\\n\\n");

                // Print the fields for this table.
                do
                {
                    String field = rs.getString("Field");
                    String key = rs.getString("Key");
                    
                    // Each field becomes a port named after the column, which the relation edges
                    // address as "table":column.
                    System.out.print("|<" + field + ">" + " " + field);
                    
                    // DESCRIBE reports "PRI" in the Key column for primary key columns.
                    if (key.compareTo("PRI") == 0)
                        System.out.print("(PK)");
                }
                while (rs.next());
                
                System.out.println("\"];");
            }
            rs.getStatement().close();
        }
    }

    public static class RelationGeneratingTableProcessor 
        extends TableProcessor
    {
        /* (non-Javadoc)
         * @see TableProcessor#process(java.sql.Connection, java.lang.String)
         */
        void process(Connection con, String tableName) 
            throws SQLException 
        {
            // readLine is declared to throw IOException but process may only throw SQLException,
            // so that exception is wrapped in a RuntimeException below.
            try
            {
                ResultSet rs;
                
                rs = con.createStatement ().executeQuery
                (
                    "SHOW CREATE TABLE `" + tableName.replace("`", "``") + "`;"
                );
            
                if (!rs.first())
                {
                    System.err.println("No CREATE statement returned " +
                                       "for '" + tableName + "'.");
                }
                else
                {
                    // Groups: 1 is the local column, 2 the referenced table, 3 the referenced
                    // column, 4 the optional cascade clause. Only single-column keys whose names
                    // are word characters match, for example: CONSTRAINT `fk_u` FOREIGN KEY
                    // (`user_id`) REFERENCES `users` (`id`) ON DELETE CASCADE,
                    Pattern p = Pattern.compile ("^ *CONSTRAINT `[\\w]+` " +
                                                 "FOREIGN KEY \\(`([\\w]+)`\\) " +
                                                 "REFERENCES `([\\w]+)` " +
                                                 "\\(`([\\w]+)`\\)" +
                                                 "( ON DELETE CASCADE)?,? *$");
                    Matcher m;
                    String line;
                    // Column 2 holds the CREATE statement of a table or a view; a view has no keys.
                    String create = rs.getString (2);
            
                    LineNumberReader lnr = 
                        new LineNumberReader (new StringReader(create));
                    
                    do
                    {
                        line = lnr.readLine();
                
                        // readLine returns null after the last line, which also ends the loop.
                        if (line != null)
                        {
                            m = p.matcher (line);
                            
                            if (m.matches())
                            {
                                // For a cascading key from orders.user_id this prints
                                // "orders":user_id->"users":id with a hollow diamond arrowhead;
                                // without the cascade clause the same edge gets the default
                                // arrowhead.
                                if (m.group(4) != null)
                                {
                                    System.out.println
                                    (
                                        "  \"" +
                                        tableName + "\":" +
                                        m.group(1) + "->\"" +
                                        m.group(2) + "\":" +
                                        m.group(3) + " [ arrowhead = \"odiamond\" ];"
                                    );
                                }
                                else
                                {
                                    System.out.println
                                    (
                                        "  \"" +
                                        tableName + "\":" +
                                        m.group(1) + "->\"" +
                                        m.group(2) + "\":" +
                                        m.group(3) + ";"
                                    );
                                }
                            }
                        }
                    } while (line != null);
                }
                rs.getStatement().close();
            }
            catch (IOException e)
            {
                throw new RuntimeException (e);
            }
        }
    }

    /**
     * Main entry point.
     * 
     * @param args the command line parameters, as passed to <code>java</code>.
     * Run <code>java MySqlErd</code> without options for the list of valid options.
     */
    public static void main(String[] args) 
    throws Exception 
    {
        // Checked before any option parsing, and only as the first argument: -l is not registered
        // below, so anywhere else it makes parsing throw as an unrecognised switch.
        if (args.length > 0 && 
            (args[0].equals("-l") || args[0].equals("--licence")))
        {
            byte[] buff = new byte [1024];
            InputStream is;
            int len;

            is = ClassLoader.getSystemClassLoader().getResourceAsStream 
            ("COPYING");

            do
            {
                // Copies the resource in 1024-byte chunks; read returns -1 at the end of the
                // stream, which ends the loop.
                len = is.read(buff);

                if (len > 0)
                    System.out.write (buff, 0, len);
            }
            while (len > 0);

            is.close();
            System.exit(0);
        }

        CommandLineOptions o = new CommandLineOptions(args);
        // Each option accepts a separate value ("-h dbhost") or an inline one ("--host=dbhost");
        // each switch, bare or inline, must bring a value.
        o.addOption ("-D", "--database=", "database", " Database to use.");
        o.addOption ("-h", "--host=", "host", " Host to connect to.");
        o.addOption ("-p", "--password=", "password", 
                     " Password to use when connecting to server.");
        o.addOption ("-u", "--user=", "user", 
                     " User for login if not current user.");
        
        // The first get parses all arguments and may throw on an unknown switch, a switch with no
        // following value, or a second value for the same option such as "-h a --host=b".
        if (o.get("host") == null || o.get("database") == null)
        {
            System.out.println ("Host and database name must be " +
                                "specified with the -D and -h options.");
            System.out.println ("Usage: MySqlErd [options]\n");
            // Lists the options sorted by key (database, host, password, user), each with its
            // switches sorted, e.g. "--host=<value>, -h"; the leading space in each description
            // indents it one more column.
            System.out.println (o.usage());
            System.out.println ("  --licence, -l\n" +
                                "  Display licence and exit.");
            System.out.println();
            System.out.println ("MySqlErd version 0.1, " + 
                                "Copyright (C) 2005 Jane Doe,");
            System.out.println ("                                         " + 
                                "jane.doe@mail.example");
            System.out.println ("MySqlErd comes with ABSOLUTELY NO WARRANTY.  " + 
                                "This is free software, and you are");
            System.out.println ("welcome to redistribute it under certain conditions; type");
            System.out.println ("`java -jar MySqlErd.jar -l' for details.");
            
            System.out.println ("\nMySqlErd written by jane.doe@mail.example");
        }
        else 
        {
            // user and password are null when not given, which selects the URL-only connection or
            // passes a null password.
            Connection con = createDbConnection (o.get("host"), 
                                                 o.get("database"), 
                                                 o.get("user"), 
                                                 o.get("password"));
            
            System.out.println ("digraph G {");
            // Lays the graph out left to right; the size line fixes the drawing area in inches,
            // and ratio="fill" stretches the layout to fill it.
            System.out.println ("  graph [ rankdir = \"LR\" ];");
            System.out.println ("  size=\"6.5625,9.28125\"; ratio=\"fill\"; center=\"true\"");

            // Both passes reuse the one connection, so it is closed only after the relation pass
            // has finished.
            iterateTables (con, new RecordGeneratingTableProcessor());
            iterateTables (con, new RelationGeneratingTableProcessor());
            
            System.out.println ("}");
            con.close();
        }
    }
}
