/*
 * Holds the user's roles for navigation. When the view model is created it asks LoginRepository
 * for the status once and publishes the roles as a StateFlow.
 */
package de.valvitor.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import de.valvitor.repositories.LoginRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

data class NavigationUiState(val roles: List<String> = emptyList())

/** The signed-in user's roles, from the server's status call; none while that fails. */
@HiltViewModel
class NavigationViewModel @Inject constructor(loginRepository: LoginRepository) : ViewModel() {
    private val _state = MutableStateFlow(NavigationUiState())
    /**
     * Exposed read-only, so only this view model changes the state.
     */
    val state: StateFlow<NavigationUiState> = _state

    init {
        viewModelScope.launch {
            // On failure the state keeps its empty roles; a status with no user also gives none.
            loginRepository.status().onSuccess { status ->
                _state.value = NavigationUiState(roles = status.user?.roles.orEmpty())
            }
        }
    }
}
