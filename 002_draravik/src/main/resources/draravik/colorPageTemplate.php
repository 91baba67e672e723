<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Colors</title>
<style>
td { min-width: 1.5em; height: 1.5em; }
</style>
</head>
<body>
<h1>Colors</h1>
<table>
<!-- COLORROWS follow this -->
</table>
<h2>Colors by name</h2>
<table>
<!-- ALPHAROWS follow this -->
</table>
</body>
</html>
