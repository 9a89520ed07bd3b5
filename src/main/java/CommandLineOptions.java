import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/*---------------------------------------------------------------------------*
 *  CommandLineOptions. 
 *  
 *  Description
 *  =================================                                        
 *  Object to parse command line options to programs.
 *  
 *  Usage
 *  =================================                                        
 *  
 *  1) Create object and register command line options to parse.
 *  
 *  CommandLineOptions o = new CommandLineOptions(args);
 *  
 *  o.addOption ("-g", "--gender=", "gender", "Set gender.");
 *  o.addOption ("-n", "--name=", "name", "Set name.");
 *  o.addOption ("--food=", "favFood", "Set favourite food.");
 *  
 *  2) Retrieve values for registered properties.
 *  
 *  String result = o.get("gender");
 *  
 *  3) To display usage information;
 *  
 *  System.out.println (o.usage());
 *  
 *---------------------------------------------------------------------------*/
public class CommandLineOptions 
{
    //-------------------------------------------------------------------------
    //                              Constructors
    //-------------------------------------------------------------------------

    /** Class constructor.
     *
     * @param args the command line arguments as passed to main().
     */
    public CommandLineOptions(String[] args) 
    {
        // No parsing happens here. The arguments are parsed on the first get() or toString() call,
        // so options can be registered after construction.
        options = args;
        optionsMapDirty = true;
    }

    //-------------------------------------------------------------------------
    //                                  Methods
    //-------------------------------------------------------------------------

    /** Register a new switch.
     *
     * @param switchName the switch command, eg "-u" or "--username=".
     * @param key        identifier for the option.
     * @param description human readable description of the purpose for this
     *                    switch.
     */
    public void addOption (String switchName, Object key, String description) 
    {
        // Several switches may share one key and are collected on the same Option. Only the first
        // description given for a key is kept.
        Option o = (Option) switchInfo.get(key);

        if (o == null) 
        {
            o = new Option(description);
            switchInfo.put (key, o);
        }

        o.addSwitch (switchName);
        // Registering a switch again points it at the new key. Marking the map dirty makes the
        // next get() reparse the arguments against the current switches.
        switchMap.put (switchName, key);
        optionsMapDirty = true;
    }

    /** Register a new switch that has two forms.
     *
     * @param switchName the switch command, eg "-u" or "--username=".
     * @param altSwitchName an alternative switch command, eg "-n".
     * @param key        identifier for the option.
     * @param description human readable description of the purpose for this
     *                    switch.
     */
    public void addOption (String switchName, String altSwitchName, 
                           Object key, String description) 
    {
        Option o = (Option) switchInfo.get(key);

        if (o == null) 
        {
            o = new Option(description);
            switchInfo.put (key, o);
        }

        // Both forms map to the same key, so giving both on one command line counts as a duplicate
        // value.
        o.addSwitch (switchName);
        o.addSwitch (altSwitchName);

        switchMap.put (switchName, key);
        switchMap.put (altSwitchName, key);
        
        optionsMapDirty = true;
    }

    /** Retrieve a value for an option.
     *
     * @param key    key identifier for the option as passed to addOption().
     *
     * @return The provided string value for the option.
     */
    public String get (String key) 
    {
        // Returns null when the option was not supplied. Parse errors surface here as
        // RuntimeException, and because the dirty flag stays set, every later call throws again.
        if (optionsMapDirty) parseOptions();
        
        return (String) optionsMap.get (key);
    }

    /** Generate a usage statement describing the registered options.
     *
     * @return A String containing a statement describing the registered
     *         options.
     */
    public String usage ()
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;

        // switchInfo is a TreeMap, so options are listed in key order, and all keys must be
        // mutually comparable. Each Option already ends with a newline, so the separator leaves a
        // blank line between entries.
        for (Iterator it = switchInfo.keySet().iterator(); it.hasNext(); /**/)
        {
            if (!first)
                sb.append("\n");
            else
                first = false;

            sb.append (switchInfo.get(it.next()));
        }

        return sb.toString();
    }

    public String toString() 
    {

        // Produces e.g. "[host=db name=x ]" plus a newline, with a space after every pair.
        StringBuffer sb = new StringBuffer ("[");

        if (optionsMapDirty) parseOptions();

        for (Iterator it = optionsMap.keySet().iterator(); it.hasNext(); /**/) 
        {
            Object key = it.next();

            sb.append (key);
            sb.append ("=");
            sb.append (optionsMap.get(key));
            sb.append (" ");
        }

        sb.append ("]\n");

        return sb.toString();
    }

    //-------------------------------------------------------------------------
    //                              Private Methods
    //-------------------------------------------------------------------------

    /** Parse the command line switches, and initialise the map. */
    private void parseOptions() 
    {

        int i = 0;

        // A fresh map on each parse, so values from an earlier parse never linger.
        optionsMap = new TreeMap();

        for (i = 0; i < options.length ; i++) 
        {
            String switchName;

            // For "--name=bob" the lookup text is "--name=", including the '='. Long switches must
            // therefore be registered with a trailing '='. "-n=bob" looks up "-n=" and is rejected
            // unless that exact text is registered.
            int equalsIdx = options[i].indexOf('=');

            if (equalsIdx != -1)
            {
                switchName = options[i].substring (0, equalsIdx + 1);
            }
            else
            {
                switchName = options[i];
            }

            // Every argument must be a switch or a switch's value, so bare positional arguments
            // are rejected.
            if (!switchMap.containsKey(switchName)) 
            {
                throw new RuntimeException ("Unrecognised switch '" +
                                            switchName + "'.");
            }

            Object key = switchMap.get(switchName);
            String val = null;

            // A switch without '=' takes the next argument as its value whatever it looks like.
            // For example, ["-n", "-g"] sets name to "-g", and i++ skips that value.
            if (equalsIdx == -1) 
            {   
                // Value may be in the next cell
                if (i + 1 < options.length) 
                {
                    val = options[i + 1];
                    i++;
                }
                else 
                {
                    throw new RuntimeException ("Switch '" +
                                                switchName + 
                                                "' must have a value.");
                }
            }
            else
            {
                // "--name=" alone yields the empty string, which counts as supplied.
                val = options[i].substring(equalsIdx + 1);
            }

            // put returns the previous value, so a key given twice through either of its switches
            // is an error.
            if (optionsMap.put(key, val) != null) 
            {
                throw new RuntimeException ("Multiple values specified for '" +
                                            switchName + "'.");
            } 
        }

        // Only reached when every argument parsed.
        optionsMapDirty = false;
    }

    //-------------------------------------------------------------------------
    //                              Private Data
    //-------------------------------------------------------------------------

    private Map     optionsMap;
    private boolean optionsMapDirty;
    private String[]options;
    private Map     switchMap = new TreeMap();
    private Map     switchInfo = new TreeMap();

    //-------------------------------------------------------------------------
    //                              Private Classes
    //-------------------------------------------------------------------------

    /** Holds information about a registered option.
     */
    private static class Option
    {
        Option (String description)
        {
            this.description = description;
        }

        void addSwitch (String s)
        {
            switches.add (s);
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer ("  ");
            boolean first = true;
            String s;

            // switches is a TreeSet, so forms print in sorted order. "-n" and "--name=" print as "
            // --name=<value>, -n", followed by the indented description.
            for (Iterator it = switches.iterator(); it.hasNext(); /**/)
            {
                s = (String) it.next();

                if (!first)
                    sb.append (", ");
                else
                    first = false;

                sb.append (s);
                
                // A trailing '=' marks a switch whose value is given inline.
                if (s.endsWith("="))
                    sb.append ("<value>");
            }

            sb.append ("\n  ");
            sb.append (description);
            sb.append ("\n");

            return sb.toString();
        }

        private String description;
        private Set    switches = new TreeSet();
    }
}
