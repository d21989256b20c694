/*
 * Shows a static screen inside the client chrome. It draws edge to edge and pads the root by the
 * system bar insets. It then builds the shared header and bottom navigation from one
 * SessionManager: the header gets a null search callback, the nav gets the key "conocenos", and
 * the cart badge is set once here from the session's cart count.
 */
package com.prinolio.prinolio;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** The about page: static texts under the client header, with the bottom nav. */
public class Cli_ConocenosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_conocenos);

        // Returning the insets unconsumed lets child views still read them after the root is
        // padded.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        SessionManager sessionManager = new SessionManager(this);

        CliHeaderHelper headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();
        headerHelper.setupSearch(null);

        CliBottomNavHelper bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "conocenos");
        bottomNavHelper.init();
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());
    }
}
