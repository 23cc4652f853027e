// Shows the graphs listed in graphs.js (variable "graphs") grouped by category.
window.addEventListener("load", function () {
    var container = document.getElementById("graphs");
    var sections = {};
    graphs.graphs.forEach(function (g) {
        var section = sections[g.category];
        if (!section) {
            section = document.createElement("div");
            section.className = "category";
            var h = document.createElement("h2");
            h.textContent = g.category;
            section.appendChild(h);
            container.appendChild(section);
            sections[g.category] = section;
        }
        var div = document.createElement("div");
        div.className = "graph";
        div.id = g.id;
        var title = document.createElement("h3");
        title.textContent = g.title;
        div.appendChild(title);
        if (g.fname === "nodata") {
            var p = document.createElement("p");
            p.className = "nodata";
            p.textContent = "No data";
            div.appendChild(p);
        } else {
            var img = document.createElement("img");
            img.src = "png-files/" + g.fname;
            img.alt = g.title;
            div.appendChild(img);
        }
        section.appendChild(div);
    });
});
