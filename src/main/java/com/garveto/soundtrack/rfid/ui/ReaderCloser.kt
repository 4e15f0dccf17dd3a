/*
 * Closes the repository's reader when this object is called as a suspending function.
 */
package com.garveto.soundtrack.rfid.ui

private class ReaderCloser(
    private val viewModel: ScanViewModel
) {
    suspend operator fun invoke() {
        viewModel.repository.reader.close()
    }
}
