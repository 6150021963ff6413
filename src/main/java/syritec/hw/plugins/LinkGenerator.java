/*
 * Declares a plugin that turns end-to-end channel and link descriptions into Channel and Link
 * objects, using a ModuleLibrary for modules and the Handler for problems.
 */
package syritec.hw.plugins;

import syritec.error.Handler;
import syritec.plugins.Plugin;
import syritec.rdl.Dynamic_Platform;
import syritec.rdl.End2EndChannel;
import syritec.rdl.End2EndLink;

public interface LinkGenerator extends Plugin {

    public Channel generate( End2EndChannel _channel, 
                             ModuleLibrary  _library, 
                             Handler        _handler);
    
    public Link generate( End2EndLink    _link, 
                          Dynamic_Platform _platform,
                          ModuleLibrary    _library, 
                          Handler          _handler);
    
}
