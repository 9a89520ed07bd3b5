/*
 * Tests CommandLineOptions over a host and a database switch built by options, checking through
 * get how values are picked and which messages bad input raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommandLineOptionsTest
{
    private static CommandLineOptions options (String[] args)
    {
        CommandLineOptions o = new CommandLineOptions (args);

        o.addOption ("-h", "--host=", "host", " Host to connect to.");
        o.addOption ("-D", "--database=", "database", " Database to use.");
        return o;
    }

    @Test
    public void shortSwitchTakesNextArgumentLongOneItsInlineValue()
    {
        // The short -h takes the following argument as its value even when it looks like a long
        // switch, so host is --database=x, while database comes from the inline --database=shop.
        CommandLineOptions o = options (new String[] { "-h", "--database=x", "--database=shop" });

        assertEquals ("--database=x", o.get ("host"));
        assertEquals ("shop", o.get ("database"));
        assertNull (options (new String[0]).get ("host"));
    }

    @Test
    public void rejectsBadArguments()
    {
        // Each row pairs by index with a message; the last gives one switch in short and long
        // form, and the clash is reported under the long form.
        String[][] args = {
            { "-x", "1" }, { "-h" }, { "-h", "a", "--host=b" } };
        String[] messages = {
            "Unrecognised switch '-x'.", "Switch '-h' must have a value.",
            "Multiple values specified for '--host='." };

        for (int i = 0; i < args.length; i++)
        {
            try
            {
                options (args[i]).get ("host");
                fail ("accepted " + args[i][0]);
            }
            catch (RuntimeException e)
            {
                assertEquals (messages[i], e.getMessage());
            }
        }
    }
}
