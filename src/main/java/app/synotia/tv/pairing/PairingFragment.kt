/*
 * Shows the device's pairing code and, once the code is claimed, stores the pairing result and
 * hands navigation to the hosting activity. onViewCreated binds the four views and attaches
 * observers to the view model's LiveData. Only then does it call initialize, so the values
 * initialize sets reach observers already in place. Observers are tied to the view lifecycle and
 * stop when the view is destroyed.
 */
package app.synotia.tv.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.synotia.tv.MainActivity
import app.synotia.tv.R

class PairingFragment : Fragment() {

    private val viewModel: PairingViewModel by viewModels()
    private lateinit var codeText: TextView
    private lateinit var instructionText: TextView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var errorText: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_pairing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingIndicator = view.findViewById(R.id.pairing_loading)
        codeText = view.findViewById(R.id.pairing_code)
        instructionText = view.findViewById(R.id.pairing_instruction)
        errorText = view.findViewById(R.id.pairing_error)

        // The first code value hides the spinner and reveals the code and instructions together.
        viewModel.pairingCode.observe(viewLifecycleOwner) { code ->
            loadingIndicator.visibility = View.GONE
            codeText.text = code
            codeText.visibility = View.VISIBLE
            instructionText.visibility = View.VISIBLE
        }

        viewModel.isPaired.observe(viewLifecycleOwner) { paired ->
            if (paired) {
                // Save pairing info to device prefs via MainActivity
                val activity = requireActivity() as MainActivity
                // Reads the other LiveData values directly. The snapshot handler sets tenantId and
                // tenantSlug before isPaired, and initialize sets deviceId, so all three are
                // already filled when paired becomes true.
                activity.devicePrefs.tenantId = viewModel.tenantId.value
                activity.devicePrefs.tenantSlug = viewModel.tenantSlug.value
                activity.devicePrefs.deviceId = viewModel.deviceId.value
                activity.navigateToCorrectScreen()
            }
        }

        // A null error hides the error text, and any non-null message shows it.
        viewModel.error.observe(viewLifecycleOwner) { err ->
            if (err != null) {
                errorText.text = err
                errorText.visibility = View.VISIBLE
            } else {
                errorText.visibility = View.GONE
            }
        }

        viewModel.initialize()
    }
}
