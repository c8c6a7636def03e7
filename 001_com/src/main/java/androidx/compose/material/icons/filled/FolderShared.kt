/*
 * Builds, on first access, a vector icon of a folder holding a circle and a rounded shape below
 * it, and caches it for reuse. The getter and the private field work together as a lazy cache.
 */
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

public val Icons.Filled.FolderShared: ImageVector
    get() {
        // Later accesses return the vector built on the first call instead of rebuilding the path.
        if (_folderShared != null) {
            return _folderShared!!
        }
        _folderShared = materialIcon(name = "Filled.FolderShared") {
            materialPath {
                // Folder outline: starts at (20,6), steps left and up to the tab, runs down the
                // left edge and closes around rounded corners.
                moveTo(20.0f, 6.0f)
                horizontalLineToRelative(-8.0f)
                lineToRelative(-2.0f, -2.0f)
                horizontalLineTo(4.0f)
                curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                lineTo(2.0f, 18.0f)
                curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                horizontalLineToRelative(16.0f)
                curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                verticalLineTo(8.0f)
                curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                close()
                // Circle of radius 2 centred at (15,11), made from one curve and three reflected
                // curves.
                moveTo(15.0f, 9.0f)
                curveToRelative(1.1f, 0.0f, 2.0f, 0.9f, 2.0f, 2.0f)
                reflectiveCurveToRelative(-0.9f, 2.0f, -2.0f, 2.0f)
                reflectiveCurveToRelative(-2.0f, -0.9f, -2.0f, -2.0f)
                reflectiveCurveToRelative(0.9f, -2.0f, 2.0f, -2.0f)
                close()
                // Base shape spanning x 11 to 19, bottom at y 17, with a curved top reaching y 14.
                moveTo(19.0f, 17.0f)
                horizontalLineToRelative(-8.0f)
                verticalLineToRelative(-1.0f)
                curveToRelative(0.0f, -1.33f, 2.67f, -2.0f, 4.0f, -2.0f)
                reflectiveCurveToRelative(4.0f, 0.67f, 4.0f, 2.0f)
                verticalLineToRelative(1.0f)
                close()
            }
        }
        return _folderShared!!
    }

/**
 * Null until the getter first runs.
 */
private var _folderShared: ImageVector? = null
