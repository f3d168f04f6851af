// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtime;

import com.jaltatia.sce.runtimecommon.IRuntimeSession;

/** An operation that the host calls. */
public interface IPluggableExecutable {

    void execute(IRuntimeSession rtSession);
}
