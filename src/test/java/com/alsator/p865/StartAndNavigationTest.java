package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.view.MainView;

import org.junit.Test;

public class StartAndNavigationTest extends AppTestCase {
    @Test
    public void freshInstallStartsWithTheTermsWizard() {
        assertTrue(_activity.getApplication() instanceof MainApplication);
        assertTrue(top() instanceof ContainerWizardTerms);
        assertEquals(5, model().getUser().getState());
        assertNotNull(findText(getString(R.string.WizardTermsText)));
        assertTrue(((android.view.ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MainView);
    }
}
