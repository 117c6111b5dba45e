package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

/**
 * Sheet with three ways to add a driver: by name, by ID, or by QR scan. Adding never closes the
 * sheet here; onDismiss is wired only to the sheet's own dismiss request, so the caller must hide
 * it after an add callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDriverBottomSheet(
    onDismiss: () -> Unit,
    onAddByName: (String) -> Unit,
    onAddById: (String) -> Unit,
    onScanQr: () -> Unit
) {
    // With skipPartiallyExpanded false, the sheet can rest half-open before the user drags it up
    // to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Holds 0, 1 or 2. These must match the indices in the selector list and the branches of the
    // when below.
    var selectedAddTab by remember { mutableStateOf(0) }
    // Name and ID are kept in separate states, so text typed in one tab is still there after
    // switching tabs and back.
    var driverName by remember { mutableStateOf("") }
    var driverId by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = BrandColors.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The bottom padding is added on top of the navigation bar inset, so the action button
        // sits clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .navigationBarsPadding()
        ) {
            Text(
                text = stringResource(R.string.add_new_driver),
                color = BrandColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            Spacer(Modifier.height(16.dp))

            // 3-tab selector
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each label is paired with its tab index. Reordering this list without updating
                // the when branches would show the wrong form under a label.
                listOf(
                    R.string.new_driver to 0,
                    R.string.add_by_id to 1,
                    R.string.add_by_qr to 2,
                ).forEach { (labelRes, index) ->
                    val isActive = selectedAddTab == index
                    // weight(1f) gives the three tabs equal widths. The clip comes before
                    // clickable so the press ripple stays inside the rounded corners.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { selectedAddTab = index },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isActive) BrandColors.primarySoft else BrandColors.surfaceMuted,
                        border = BorderStroke(1.dp, if (isActive) BrandColors.primary else BrandColors.border),
                    ) {
                        Box(
                            modifier = Modifier.padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(labelRes),
                                color = if (isActive) BrandColors.primary else BrandColors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Any value other than 0, 1 or 2 shows nothing below the selector.
            when (selectedAddTab) {
                // Input is capped at 60 characters, so a pasted 70-character name keeps its first
                // 60. The IME Done action and the button apply the same rule: blank input is never
                // sent, and other input is sent trimmed, so "  Ana " becomes "Ana".
                0 -> {
                    // Tab 1: New driver by name
                    OutlinedTextField(
                        value = driverName,
                        onValueChange = { driverName = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Driver name") },
                        placeholder = { Text("Full name") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focusManager.clearFocus()
                            if (driverName.isNotBlank()) onAddByName(driverName.trim())
                        }),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = BrandColors.textPrimary,
                            unfocusedTextColor = BrandColors.textPrimary,
                            focusedBorderColor = BrandColors.primary,
                            unfocusedBorderColor = BrandColors.border,
                            cursorColor = BrandColors.primary,
                            focusedLabelColor = BrandColors.primary,
                            unfocusedLabelColor = BrandColors.textSecondary,
                        ),
                    )
                    Spacer(Modifier.height(24.dp))
                    // enabled already blocks blank input. The check is repeated in onClick so that
                    // both submit paths stay identical.
                    Button(
                        onClick = { if (driverName.isNotBlank()) onAddByName(driverName.trim()) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = driverName.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandColors.primary,
                            disabledContainerColor = BrandColors.primary.copy(alpha = 0.5f),
                        ),
                    ) {
                        Text(stringResource(R.string.add_driver), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Same rules as the name tab, but with an 80-character cap. The ID is trimmed
                // before it reaches onAddById.
                1 -> {
                    // Tab 2: Add by driver ID
                    OutlinedTextField(
                        value = driverId,
                        onValueChange = { driverId = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Driver ID") },
                        placeholder = { Text("Enter driver ID") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focusManager.clearFocus()
                            if (driverId.isNotBlank()) onAddById(driverId.trim())
                        }),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = BrandColors.textPrimary,
                            unfocusedTextColor = BrandColors.textPrimary,
                            focusedBorderColor = BrandColors.primary,
                            unfocusedBorderColor = BrandColors.border,
                            cursorColor = BrandColors.primary,
                            focusedLabelColor = BrandColors.primary,
                            unfocusedLabelColor = BrandColors.textSecondary,
                        ),
                    )
                    Spacer(Modifier.height(24.dp))
                    // Whitespace-only input such as "   " counts as blank, so the button stays
                    // disabled for it.
                    Button(
                        onClick = { if (driverId.isNotBlank()) onAddById(driverId.trim()) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = driverId.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandColors.primary,
                            disabledContainerColor = BrandColors.primary.copy(alpha = 0.5f),
                        ),
                    ) {
                        Text(stringResource(R.string.add_driver), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // This tab collects no input. Scanning is handed entirely to onScanQr, so its
                // button is always enabled.
                2 -> {
                    // Tab 3: QR scan
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(16.dp))
                        // A fixed 120dp circle with a text glyph is used rather than an image
                        // resource.
                        Surface(
                            modifier = Modifier.size(120.dp),
                            shape = CircleShape,
                            color = BrandColors.primarySoft,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = "QR",
                                    color = BrandColors.primary,
                                    fontSize = 32.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.scan_driver_qr),
                            color = BrandColors.textSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(24.dp))
                        Button(
                            onClick = onScanQr,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.primary),
                        ) {
                            Text(stringResource(R.string.scan_driver_qr), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
