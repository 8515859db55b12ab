package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.third_party.iab.openrtb.v2.PrivonorExt

internal class InstallPromptCallback(
    private val prompt: PrivonorExt.InstallPrompt,
    private val adapter: DefaultAdAdapter
) : (Placement, String) -> Unit {

    override fun invoke(placement: Placement, templatePath: String) {
        val template = TemplatePath(
            prompt.template_url,
            templatePath,
            prompt.params.orEmpty(),
        )

        Logger.logInfo("DefaultAdAdapter#onComplete: path: $templatePath")
        adapter
            .metadataRepository
            .apply {
                // The key is "<placement id>_<placement type>_io.privonor.wave.INSTALL_PROMPT", so
                // each placement id and type pair gets its own template.
                val cacheKey = listOf(placement.id, placement.type.toString(), "io.privonor.wave.INSTALL_PROMPT").joinToString("_")
                MetadataRepository.templateCache[cacheKey] = template
                // The template goes under the same key in both the shared templateCache and
                // sharedPrefRepository.
                sharedPrefRepository.put(cacheKey, template)
            }

    }
}
