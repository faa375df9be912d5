// Stand-in for the scanner engine's Constant (not served by any registry): it only records the
// install directory that the project hands it.
package org.parosproxy.paros

object Constant {
    var hsteInstall: String? = null
        private set

    fun setHsteInstall(dir: String) {
        hsteInstall = dir
    }
}
