/*
 * Runs MySqlErd end to end: createDatabase builds a fresh schema over JDBC, run calls main with
 * stdout and stderr captured, and the tests compare the Graphviz dot text and messages printed.
 * The licence test instead starts a separate java process and compares its output with the COPYING
 * resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * Runs MySqlErd as a user does, against the MySQL or MariaDB server on localhost, where root logs
 * in with no password.
 */
public class MySqlErdTest
{
    /**
     * Opening lines of every graph, printed even when the database has no tables.
     */
    private static final String HEADER = "digraph G {\n" +
        "  graph [ rankdir = \"LR\" ];\n" +
        "  size=\"6.5625,9.28125\"; ratio=\"fill\"; center=\"true\"\n";

    /** Runs main and returns what it printed on stdout and stderr. */
    private static String[] run (String[] args) throws Exception
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();

        // Autoflushing streams over byte buffers; the originals saved above are put back in
        // finally, so a throwing main does not leave later tests writing into these buffers.
        System.setOut (new PrintStream (o, true));
        System.setErr (new PrintStream (e, true));
        try
        {
            MySqlErd.main (args);
        }
        finally
        {
            System.setOut (out);
            System.setErr (err);
        }
        // Index 0 holds stdout, index 1 stderr.
        return new String[] { o.toString(), e.toString() };
    }

    private static void createDatabase (String name, String[] tables) throws Exception
    {
        Connection con = DriverManager.getConnection ("jdbc:mysql://localhost/", "root", "");
        Statement st = con.createStatement();

        // Dropping first lets a rerun start from an empty schema; USE then makes the table
        // statements below land in it.
        st.execute ("DROP DATABASE IF EXISTS " + name);
        st.execute ("CREATE DATABASE " + name);
        st.execute ("USE " + name);
        for (int i = 0; i < tables.length; i++)
            st.execute (tables[i]);
        con.close();
    }

    @Test
    public void drawsTablesAndForeignKeys() throws Exception
    {
        // Two foreign keys differ only in ON DELETE CASCADE, and a view is included to show it
        // drawn like a table.
        createDatabase ("mysqlerd_shop", new String[] {
            "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(20)) ENGINE=InnoDB",
            "CREATE TABLE products (id INT PRIMARY KEY, title VARCHAR(20)) ENGINE=InnoDB",
            "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, product_id INT, " +
            "FOREIGN KEY (customer_id) REFERENCES customers (id) ON DELETE CASCADE, " +
            "FOREIGN KEY (product_id) REFERENCES products (id)) ENGINE=InnoDB",
            "CREATE VIEW titles AS SELECT title FROM products" });

        String[] r = run (new String[] { "-h", "localhost", "--database=mysqlerd_shop",
                                         "-u", "root" });

        // Records come out in name order with the primary key marked (PK); the cascading key gets
        // an odiamond arrowhead while the plain one has no attributes.
        assertEquals (HEADER +
            "  \"customers\" [ shape=\"record\" label=\"\\ncustomers\\n\\n|<id> id(PK)|<name> name\"];\n" +
            "  \"orders\" [ shape=\"record\" label=\"\\norders\\n\\n|<id> id(PK)" +
            "|<customer_id> customer_id|<product_id> product_id\"];\n" +
            "  \"products\" [ shape=\"record\" label=\"\\nproducts\\n\\n|<id> id(PK)|<title> title\"];\n" +
            "  \"titles\" [ shape=\"record\" label=\"\\ntitles\\n\\n|<title> title\"];\n" +
            "  \"orders\":customer_id->\"customers\":id [ arrowhead = \"odiamond\" ];\n" +
            "  \"orders\":product_id->\"products\":id;\n" +
            "}\n", r[0]);
        assertEquals ("", r[1]);
    }

    @Test
    public void emptyDatabaseHasNoTables() throws Exception
    {
        createDatabase ("mysqlerd_empty", new String[0]);

        String[] r = run (new String[] { "--host=localhost", "-D", "mysqlerd_empty",
                                         "--user=root" });

        assertEquals (HEADER + "}\n", r[0]);
        // With no tables the graph is just the header and closing brace, and the message appears
        // twice on stderr.
        assertEquals ("No tables found.\nNo tables found.\n", r[1]);
    }

    @Test
    public void printsUsageWithoutHostOrDatabase() throws Exception
    {
        // Neither no arguments nor a host alone is enough, so both runs must print usage and no
        // graph.
        String[][] runs = { run (new String[0]), run (new String[] { "-h", "localhost" }) };

        for (int i = 0; i < runs.length; i++)
        {
            String out = runs[i][0];

            assertTrue (out, out.contains ("Usage: MySqlErd [options]\n"));
            assertTrue (out, out.contains ("  --database=<value>, -D\n   Database to use.\n"));
            assertTrue (out, out.contains ("  --host=<value>, -h\n"));
            assertTrue (out, out.contains ("  --password=<value>, -p\n"));
            assertTrue (out, out.contains ("  --user=<value>, -u\n"));
            assertTrue (out, out.contains ("  --licence, -l\n  Display licence and exit.\n"));
            assertTrue (out, !out.contains ("digraph"));
        }
    }

    @Test
    public void printsLicence() throws Exception
    {
        // main ends with System.exit(0), so it runs in a child JVM.
        Process p = new ProcessBuilder (System.getProperty ("java.home") + "/bin/java", "-cp",
                                        System.getProperty ("java.class.path"),
                                        "MySqlErd", "-l").redirectErrorStream (true).start();
        // Output is read to its end before waitFor so the child cannot stall on a full pipe;
        // stderr was merged into it above.
        String out = new String (p.getInputStream().readAllBytes());
        InputStream is = MySqlErdTest.class.getResourceAsStream ("/COPYING");

        assertEquals (0, p.waitFor());
        // The whole output must equal the COPYING text exactly.
        assertEquals (new String (is.readAllBytes()), out);
        assertTrue (out, out.contains ("GNU General Public License, version 2"));
    }
}
