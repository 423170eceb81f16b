package edu.stanford.infra.remctl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CommandLine is a simple command-line parser.
 *
 * Options are identified by beginning with a dash; an option may also be
 * given "--" as a prefix.  Every accepted option must have an entry in the
 * config Map, keyed by the option name.  If the configuration value of an
 * option contains the letter "v", the option expects a value, which is taken
 * from the following argument.  An option taking no value is mapped to "".
 *
 * An option may be given more than once, and the last value given will be the
 * final stored value for that option.
 *
 * To support short options expanding into long options, additional aliases may
 * be given in a second Map indicating how to map short option names into long
 * option names.  The long option names must still be configured in the
 * config Map.
 *
 * All arguments that are not options are kept, in order, as the extra
 * arguments.
 *
 * A CommandLineException is thrown on an unknown option or a missing option
 * value, with a description of the error as the error message.
 */
class CommandLine 
{
    
    /**
     * CommandLineException is a trivial Exception subclass to make it obvious
     * to the caller that there was a problem with the command-line options or
     * their values.
     */
    public class CommandLineException extends Exception 
    {
        
	/**
	 * Constructs a CommandLineException with the provided message.
	 * 
	 * @param message
	 *            The exception message
	 */
        public CommandLineException(String message) 
	{
            super(message);
        }
        
    }
    
    /* The parsed options and the remaining non-option arguments. */
    private Map<String, String> options;
    private String[] extra;
    
    /**
     * Constructs a new CommandLine parser and parses the given command-line
     * arguments.
     *
     * @param args
     *            The command-line arguments as passed to main()
     * @param config
     *            The configuration of the expected options
     * @param aliases
     *            Mapping of short option names to long option names, or null
     * @throws CommandLineException
     *             If there was a parsing error
     */
    public CommandLine(String[] args, Map config,
            Map aliases) throws CommandLineException 
    {
        // With a null config every option is unknown, so any dashed argument throws.
        config = (config == null) ? new HashMap<String, String>() : config;
        options = new HashMap<String, String>();
        List<String> endargs = new ArrayList<String>();
        int i;
        
        /*
         * config has an entry for each possible option.
         */
        for (i = 0; i < args.length; i++) 
	{
            String conf;
            // A lone "-" or "--" becomes the option name "", which is unknown unless "" is
            // configured.
            if (args[i].indexOf('-') == 0) 
	    {
                String opt = args[i].substring(1);
                // Only one extra dash is stripped, so "---x" looks up "-x".
                if (opt.indexOf('-') == 0) 
		{
                    opt = opt.substring(1);
                }
                conf = (String) config.get(opt);
                // Unknown names may be short options mapped to long ones
                String alias = null;
                // Aliases are consulted only when the name is not itself configured, so a config
                // entry always wins over an alias of the same name.
                if (conf == null && aliases != null) 
		{
                    alias = (String) aliases.get(opt);
                    if (alias != null) 
		    {
                        // The value is stored under the long name, so callers must query getOpt
                        // and isSet with the long name.
                        opt = alias;
                        conf = (String) config.get(alias);
                    }
                }
                if (conf == null) 
		{
                    throw (new CommandLineException("unknown option: " + args[i]));
                }
                // Any config value containing 'v' marks a valued option.
                if (conf.indexOf('v') != -1) 
		{
                    if (i + 1 >= args.length) 
		    {
                        throw (new CommandLineException("missing value for option: " + args[i]));
                    } 
		    else
		    {
                        // The next argument is taken as the value even if it starts with a dash.
                        // For example, "-f -x" sets f to "-x" and never parses -x as an option.
                        options.put(opt, args[++i]);
                    }
                } else {
                    // Flags map to "", so getOpt returns "" rather than null for a flag that was
                    // given.
                    options.put(opt, "");
                }
            } else
                endargs.add(args[i]);
        }
        // Non-option arguments keep their original order.
        extra = endargs.toArray(new String[endargs.size()]);
    }
    
    /**
     * Returns the remaining arguments that weren't options.
     *
     * @return A String[] of the remaining argument
     */
    public String[] getExtra() 
    {
        return extra;
    }
    
    /**
     * Returns the value of an option.
     *
     * @param opt
     *            The name of the option
     * @return The value of the option, or null if it wasn't set
     */
    public String getOpt(String opt) 
    {
        return options.get(opt);
    }
    
    /**
     * Returns whether a flag option was set.
     *
     * @param opt
     *            The name of the option
     * @return true if it was set, false otherwise
     */
    public boolean getFlag(String opt) 
    {
        // Same test as isSet, since flags and valued options share one map.
        return options.containsKey(opt);
    }
    
    /**
     * Returns whether an option was set.
     *
     * @param opt
     *            The name of the option
     * @return true if it was set, false otherwise
     */
    public boolean isSet(String opt) 
    {
        return options.containsKey(opt);
    }
    
    /**
     * Returns the value of an option as a File.
     *
     * @param opt
     *            The name of the option
     * @return The value of the option as a File
     */
    public File getFile(String opt) 
    {
        // The option must be set; a null value makes the File constructor throw
        // NullPointerException.
        return new File(options.get(opt));
    }
    
    /**
     * Returns the value of an option as an int, or defaultValue otherwise.
     *
     * @param opt
     *            The name of the option
     * @return The value of the option, or defaultValue if it wasn't set
     */
    public int getInt(String opt, int defaultValue) 
    {
        String v = options.get(opt);
        if (v == null)
            return defaultValue;
        // A non-numeric value throws NumberFormatException rather than falling back to
        // defaultValue.
        return Integer.parseInt(v);
    }
    
}
