/*
 * Holds four composable lambdas that can be passed wherever a composable slot is expected, and
 * each one forwards to the Content function of a private nested object. Three of them draw fixed
 * content: a back icon, a menu icon, and a TransactionInPpfTable with a one-unit modifier. The
 * title lambda reads the force-dark flag from the composition and loads the matching string, so
 * its text follows whichever flag value is provided above it.
 */
package app.sgb

import androidx.compose.foundation.layout.K_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import app.resources.Strings
import app.theme.LocalForceDarkTheme
import backicon.backIcon
import components.IconComposable
import components.TextComposable
import icons.IconSet
import layout.TransactionInPpfTable
import menuicon.menuIcon
import strings.StringResources
import unit.asDimension

internal object SgbComposables {
  /**
   * Shows the title text, chosen by [LocalForceDarkTheme].
   */
  val iconLambda: @Composable () -> Unit = {
    SgbIconLambda.Content()
  }

  /**
   * Shows the back icon.
   */
  val backIconLambda: @Composable () -> Unit = {
    SgbBackIconLambda.Content()
  }

  /**
   * Draws [TransactionInPpfTable] with a size of one unit.
   */
  val spacerLambda: @Composable () -> Unit = {
    SgbSpacerLambda.Content()
  }

  /**
   * Shows the menu icon.
   */
  val menuIconLambda: @Composable () -> Unit = {
    SgbMenuIconLambda.Content()
  }

  private object SgbIconLambda {
    @Composable
    fun Content() {
      TextComposable(
        text = StringResources.load(
          id = if (LocalForceDarkTheme.current) {
            Strings.darkThemeTitle
          } else {
            Strings.lightThemeTitle
          }
        )
      )
    }
  }

  private object SgbBackIconLambda {
    @Composable
    fun Content() {
      // Taken from IconSet.Mirrored, unlike the menu icon below.
      IconComposable(imageVector = IconSet.Mirrored.defaultStyle.backIcon, contentDescription = null)
    }
  }

  private object SgbSpacerLambda {
    @Composable
    fun Content() {
      // The modifier comes from K_2.x given d_2.a_5 and the integer 1 converted by asDimension.
      TransactionInPpfTable.Render(
        modifier = K_2.x(
          d_2.a_5,
          1.asDimension
        )
      )
    }
  }

  private object SgbMenuIconLambda {
    @Composable
    fun Content() {
      IconComposable(imageVector = IconSet.defaultStyle.menuIcon, contentDescription = null)
    }
  }
}
