/*
 * Holds four reusable composable lambdas for the contact-us screen: a localized title, back and
 * forward arrow icons, and a spacer.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.resources.Strings

internal object ContactUsComposables {
    val contactUsLambda1  = @Composable {
        Text(text = stringResource(Strings.contact_us))
    }

    /**
     * Auto-mirrored arrows flip in right-to-left layouts, and the null content description leaves
     * the icon out of accessibility announcements.
     */
    val contactUsLambda2 = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
    }

    val contactUsLambda3 = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Default.ArrowForward, contentDescription = null)
    }

    /**
     * With a bare Modifier no size is set here, so the spacer takes no room of its own.
     */
    val contactUsLambda4 = @Composable {
        Spacer(modifier = Modifier)
    }
}
