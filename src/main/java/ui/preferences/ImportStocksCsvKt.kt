/*
 * Provides a screen for choosing stock transaction CSV files and importing them once they are
 * parsed. The picked URIs are kept in saveable state. rememberZerodhaStocksTransactionsState turns
 * them into a ZerodhaStocksTransactionsState keyed by that list and starts parsing while it
 * reports Loading. The screen shows the picker while no URIs are held. Otherwise it branches on
 * the parse state: progress, an error message, or the transaction count with an import button.
 * Import hands the parsed output file to onImport as a Uri.
 */
package ui.preferences

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import app.license.LoadState
import app.resources.Strings
import backup.csv.Csv
import `in`.synoren.myportfolio.ui.preferences.ZerodhaStocksTransactionsState

/**
 * Leaves navigation and the actual import to the caller: onBack goes to the app bar arrow, and
 * onImport receives the Uri of the parsed output file.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ImportStocksCsvScreen(
    onBack: () -> Unit,
    onImport: (uri: Uri) -> Unit
) {
    Scaffold(
        Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Strings.importStocksCsvTitle)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }) { innerPadding ->
        var uris by rememberSaveable { mutableStateOf(emptyList<Uri>()) }
        // GetMultipleContents returns every chosen document. Cancelling returns an empty list,
        // which resets uris and brings the picker back.
        val importLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris = it }
        // Because the state is keyed by uris, each new selection starts a fresh parse instead of
        // reusing the previous result.
        val importState = rememberZerodhaStocksTransactionsState(uris)

        Box(Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(16.dp), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier
                    .widthIn(max = 600.dp)
                    .animateContentSize()
                    .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An empty list means nothing is picked yet, or the last pick was cancelled.
                if (uris.isEmpty()) {
                    // Only the first MIME type from Csv.getMimeTypes() is passed to the picker, so
                    // files of the other listed types are not offered as a filter.
                    OutlinedButton(
                        onClick = { importLauncher.launch(Csv.getMimeTypes()[0]) }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(Strings.importCsvDescription))
                        }
                    }
                    Text(
                        text = stringResource(Strings.importCsvDescription),
                        textAlign = TextAlign.Center
                    )
                } else {
                    when (val uiState = importState.uiState) {
                        LoadState.Loading -> {
                            Text(text = stringResource(Strings.parsingCsv))
                            CircularProgressIndicator()
                        }

                        is LoadState.Error -> {
                            Text(
                                text = uiState.error,
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center
                            )
                        }

                        LoadState.Loaded -> {
                            // A parse that finds no rows shows a message and no import button.
                            if (importState.parsedCsvInfo.transactions == 0) {
                                Text(text = stringResource(Strings.noTransactionsFound))
                            } else {
                                Text(
                                    text = stringResource(
                                        Strings.transactionsFound,
                                        importState.parsedCsvInfo.transactions
                                    ),
                                    textAlign = TextAlign.Center
                                )
                                // If the parse produced no output file, the safe calls make this
                                // click do nothing.
                                Button(onClick = {
                                    importState.parsedCsvInfo.outputFile?.toUri()?.let(onImport)
                                }) {
                                    Text(stringResource(Strings.importAction))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Combines the saveable parse state with the effect that loads it, so callers get one object whose
 * uiState moves out of Loading once parsing finishes.
 */
@Composable
private fun rememberZerodhaStocksTransactionsState(uris: List<Uri>): ZerodhaStocksTransactionsState {
    // The Saver lets the state, including a finished result, survive configuration changes.
    // Changing uris discards it and builds a new one.
    val transactionsState = rememberSaveable(uris, saver = ZerodhaStocksTransactionsState.Saver) {
        ZerodhaStocksTransactionsState()
    }

    val context = LocalContext.current
    // The effect restarts whenever the state object, context or URI list changes. It loads only
    // while the state still reports Loading, so a restored Loaded or Error state is not parsed
    // again.
    LaunchedEffect(transactionsState, context, uris) {
        if (transactionsState.uiState == LoadState.Loading)
            transactionsState.load(context, uris)
    }

    return transactionsState
}
