package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * Null when the frontend has no image at the model's path.
 */
fun IconModel.fromModel(): Icon? = IconModel::class.java.getResource(path)?.let(::ImageIcon)
